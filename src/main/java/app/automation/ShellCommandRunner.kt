package app.automation

import ge.devtool.app.util.ProcessRunner
import java.io.File
import kotlin.time.Duration.Companion.seconds

/**
 * Asks the app [appId] on the device [serial] for its language through its in-app SDK: a broadcast
 * over adb that the SDK answers with the language as the broadcast's data. The tool's own adb in
 * [helperDir] is used when it has one.
 */
class ShellCommandRunner private constructor(
    private val serial: String,
    private val appId: String,
    private val helperDir: File,
) {
    /** The SDK's answer: the language, or null when the app didn't answer. */
    class Reply(private val language: String?) {
        fun result(): String? = language
    }

    fun execute(): Reply {
        // The helper adb is used only when it is executable; otherwise the `devtool.tool.adb`
        // setting, else `adb` on the PATH.
        val adb = helperDir.resolve("adb").takeIf { it.canExecute() }?.path ?: ProcessRunner.resolveCommand("adb")
        val command = listOf(adb, "-s", serial, "shell", "am", "broadcast", "-a", LOCALE_ACTION, "-p", appId)
        // The broadcast gets 5 seconds; a timeout counts as a failure and gives no language.
        val result = ProcessRunner.runBlocking(command, timeout = 5.seconds)
        // A failed adb or output without a `data="…"` part gives null; `data=""` gives an empty
        // string, not null.
        return Reply(if (result.isSuccess) DATA.find(result.stdout)?.groupValues?.get(1) else null)
    }

    companion object {
        private const val LOCALE_ACTION = "ge.devtool.sdk.GET_LOCALE"
        /**
         * The result code may be negative; only the quoted data is taken.
         */
        private val DATA = Regex("""Broadcast completed: result=-?\d+, data="([^"]*)"""")

        fun create(serial: String, appId: String, helperDir: File) = ShellCommandRunner(serial, appId, helperDir)
    }
}
