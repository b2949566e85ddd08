package app.automation

import java.io.File

/** The runner's settings: where runs are kept, how long one may take, how much it logs. */
class RunnerSettings(
    private val baseDir: File = File(System.getProperty("user.home"), ".devtool/runs"),
    private val timeoutMs: Long = 10 * 60_000L,
    private val verboseNativeLogs: Boolean = false,
) {
    fun baseDir(): File = baseDir

    /**
     * 10 * 60_000 ms, that is 10 minutes, by default.
     */
    fun timeoutMs(): Long = timeoutMs

    /** Whether a failed step also lists what the screen showed. */
    fun verboseNativeLogs(): Boolean = verboseNativeLogs

    companion object {
        fun default(): RunnerSettings = RunnerSettings()
    }
}

object IdentifierRules {
    /**
     * Neither `.` nor `/` is allowed, so a key is always a single folder name and never `..`.
     */
    private val IDENTIFIER = Regex("[A-Za-z0-9_][A-Za-z0-9_-]*")

    /** The report a run writes when coverage is [enabled]. */
    fun coverageMode(enabled: Boolean): ReportMode = if (enabled) ReportMode.COVERAGE else ReportMode.NONE

    /** Run keys that may name a folder: letters, digits, `_` and `-`, not starting with `-`. */
    fun identifierRegex(): Regex = IDENTIFIER
}

object CommandIdRules {
    /** The ids of a flow's own commands (`tap-2`), as opposed to the runner's internal steps. */
    val commandIdRegex = Regex("[A-Za-z][A-Za-z0-9]*-\\d+")
}
