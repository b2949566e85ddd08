package app.automation

import kotlinx.coroutines.flow.MutableStateFlow

/** The native runner and driver found on this machine, and the device they drive. */
object ToolchainStatus {
    /**
     * Public and mutable: any code can replace the state. A StateFlow gives collectors only the
     * latest value and skips a value equal to the current one.
     */
    val state = MutableStateFlow(DeviceState())
}

data class DeviceState(
    val runnerName: String = "runner",
    val runnerVersion: String? = null,
    val driverName: String = "driver",
    val driverVersion: String? = null,
    val serial: String? = null,
    val model: String? = null,
    val osVersion: String? = null,
    val name: String = "device",
)

/** The result of a check before a run. */
sealed class CheckResult {
    data class Failed(val name: String, val message: String) : CheckResult()
}

/** Receives the runner's plain output lines. */
fun interface OutputSink {
    fun onLine(line: String)
}

typealias SuiteExecutor = CommandExecutor
