/*
 * Builds a CommandExecutor for a device through a single-method factory. The companion's default
 * copies the device's serial, model and OS version into the executor, wires in the sink, the
 * optional driver config and the step callback, and presets a Failed result with the device name
 * and a fixed hint.
 */
package app.automation

fun interface CheckFactory {
    fun create(
        deviceState: DeviceState,
        outputSink: OutputSink,
        driverConfig: DriverConfig?,
        onEvent: (StepEvent) -> Unit
    ): CommandExecutor

    companion object {
        val factory: CheckFactory = CheckFactory { deviceState, outputSink, driverConfig, onEvent ->
            CommandExecutor(
                deviceName = deviceState.serial,
                deviceModel = deviceState.model,
                deviceOs = deviceState.osVersion,
                reason = CheckResult.Failed(
                    deviceState.name,
                    "Add the Dev Scenario SDK to the app, or choose Driver in Settings › Driver to skip this check."
                ),
                outputSink = outputSink,
                driverConfig = driverConfig,
                onStepEvent = onEvent
            )
        }
    }
}
