package app.automation

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The driver a session runs with. It takes the [options] of the held [DriverSelection] when it is
 * created and is closed when its session ends.
 */
class DriverConfig(val options: DriverOptions = DriverSelectionRegistry.state().value.options) : AutoCloseable {
    /**
     * Volatile so that a close on one thread is seen by a reader on another.
     */
    @Volatile
    var isClosed = false
        private set

    override fun close() {
        isClosed = true
    }

    /** The requested driver of each platform and whether it may fall back to the default one. */
    data class DriverOptions(
        val androidMode: AndroidDriverMode = AndroidDriverMode.UIAUTOMATOR_SHELL,
        val iosMode: IosDriverMode = IosDriverMode.XCUITEST_RUNNER,
        val autoFallback: Boolean = true,
    )
}

enum class DriverKind { ANDROID, IOS }

enum class AndroidDriverMode { UIAUTOMATOR_SHELL, IN_APP_SDK }

enum class IosDriverMode { XCUITEST_RUNNER, IN_APP_SDK }

/** Holds the current [DriverSelection]: [current] reads it, [select] applies a new one. */
object DriverSelectionRegistry {
    /**
     * Built from default options directly: DriverConfig's default argument reads this registry,
     * which is still being set up here.
     */
    private val selection = MutableStateFlow(DriverSelection(DriverConfig(DriverConfig.DriverOptions()), DriverConfig.DriverOptions()))

    fun state(): StateFlow<DriverSelection> = selection

    fun current(): DriverSelection = selection.value

    fun select(selection: DriverSelection) {
        // Replaces the whole selection; the config of the previous one is not closed here.
        this.selection.value = selection
    }
}
