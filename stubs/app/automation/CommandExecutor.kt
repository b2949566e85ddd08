/*
 * STAND-IN for the tool's native runner and the device it drives: the real runner is a separate
 * program that drives phones and simulators, and neither is to be had here.
 *
 * It runs each flow of a [RunConfig] on a device that shows one screen, the UI hierarchy XML that
 * the `devtool.stub.screen` setting names (an empty screen without it). A command whose target text
 * (`tap("…")`, `assertVisible("…")`, …) is not on that screen fails; every other command passes.
 * It reports to the run's listener as the real runner does, and writes `mutation.json` /
 * `coverage.json` from the commands it ran when the run asks for them.
 */
package app.automation

import ge.devtool.app.storage.AtomicFiles
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

class CommandExecutor(
    private val deviceName: String?,
    private val deviceModel: String?,
    private val deviceOs: String?,
    private val reason: CheckResult.Failed,
    private val outputSink: OutputSink,
    private val driverConfig: DriverConfig?,
    private val onStepEvent: (StepEvent) -> Unit,
) {
    /** Runs [config]'s flows, reporting to [result]; 0 when every flow passed, else 1. */
    fun execute(config: RunConfig, result: ExecutionResult): Int {
        val serials = listOfNotNull(config.deviceSerial) + config.deviceSerials
        val claim = config.claimHandlerFactory?.invoke(config.key)?.claim(serials)
        try {
            val options = driverConfig?.options
            val inAppSdk = when (config.platform) {
                DriverKind.ANDROID -> options?.androidMode == AndroidDriverMode.IN_APP_SDK
                DriverKind.IOS -> options?.iosMode == IosDriverMode.IN_APP_SDK
            }
            if (inAppSdk) error("In-app SDK did not respond on ${reason.name}. ${reason.message}")
            val run = Run(config, result.listener)
            run.emit(RunStartedEvent(config.key))
            val devices = serials.ifEmpty { List(config.shardSpec?.count ?: 1) { deviceName } }
            shard(config.scenarios, devices.size, config.shardSpec?.mode).forEachIndexed { index, scenarios ->
                val serial = devices[index]
                run.emit(SessionStartedEvent(serial))
                outputSink.onLine(listOfNotNull("device:", serial ?: deviceName, deviceModel, deviceOs).joinToString(" "))
                scenarios.forEach { if (!config.isCancelled()) run.flow(it, serial) }
            }
            val exitCode = if (run.allPassed && !config.isCancelled()) 0 else 1
            run.writeReports()
            run.emit(RunCompletedEvent(exitCode))
            return exitCode
        } finally {
            claim?.release()
        }
    }

    /** Splits [scenarios] over [count] devices. */
    private fun shard(scenarios: List<ScenarioSpec>, count: Int, mode: ShardMode?): List<List<ScenarioSpec>> =
        if (mode == ShardMode.STRIPED) {
            List(count) { shard -> scenarios.filterIndexed { index, _ -> index % count == shard } }
        } else {
            val size = (scenarios.size + count - 1) / count
            List(count) { shard -> scenarios.drop(shard * size).take(size) }
        }

    private inner class Run(private val config: RunConfig, private val listener: ActionListener) {
        private val dir = File(config.artifactDir ?: config.outputRoot ?: System.getProperty("java.io.tmpdir"))
        private val screen = System.getProperty("devtool.stub.screen")?.let(::File)?.takeIf { it.isFile }?.readText()
            ?: "<hierarchy/>"
        private val covered = ArrayList<CoverageFile>()
        var allPassed = true
            private set

        fun emit(event: RunnerOutputEvent) = listener.onAction(event, event.toString())

        fun flow(scenario: ScenarioSpec, serial: String?) {
            val started = System.currentTimeMillis()
            emit(FlowStartEvent(scenario, serial, started))
            val lines = scenario.yaml.lines()
            val entries = ArrayList<CoverageEntry>()
            var passed = true
            for ((index, command) in E2eScriptParser.parseCommands(scenario.yaml)) {
                if (config.isCancelled()) break
                val text = lines[index].trim()
                val commandId = "${command.name}-${index + 1}"
                val step = StepEvent(scenario.name, commandId, text, sourceLine = index + 1)
                onStepEvent(step)
                emit(step)
                val begin = System.currentTimeMillis()
                val target = HierarchyReader.parseActionArg(text)
                val onScreen = target == null || screen.contains("=\"${target.escapeXml()}\"")
                val took = System.currentTimeMillis() - begin
                entries += CoverageEntry((command as? RunCommand)?.arguments?.values?.firstOrNull(), index + 1)
                if (!onScreen) {
                    passed = false
                    emit(failure(scenario, commandId, text, target!!, took))
                    break
                }
                emit(CommandTimingEvent(scenario.name, commandId, took, sourceText = text, phases = mapOf("lookupMs" to took)))
            }
            allPassed = allPassed && passed
            covered += CoverageFile(scenario.id, coverage = FileCoverage(entries))
            val finished = System.currentTimeMillis()
            val status = if (passed) EntryStatus.PASSED else EntryStatus.FAILED
            emit(DurationEvent(scenario.name, scenario.id, status, serial, finished - started, finished))
        }

        /** Leaves the screen's hierarchy dump and a (blank) screenshot in the run folder. */
        private fun failure(scenario: ScenarioSpec, commandId: String, text: String, target: String, took: Long): FailedStep {
            dir.mkdirs()
            val hierarchy = "hierarchy-${scenario.id}-$commandId.xml"
            dir.resolve(hierarchy).writeText(screen)
            val screenshot = "❌ ${scenario.id}-$commandId.png"
            ImageIO.write(BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), "png", dir.resolve(screenshot))
            return FailedStep(
                name = scenario.name,
                flowId = scenario.id,
                command = text,
                error = "Element \"$target\" is not on screen (hierarchy: $hierarchy, screenshot: $screenshot)",
                durationMs = took,
                label = text,
                hierarchy = hierarchy,
                screenshot = screenshot,
            )
        }

        fun writeReports() {
            val modes = setOf(config.coverageMode, config.mutation)
            val report = CoverageParser.format(CoverageReport(covered))
            if (ReportMode.MUTATION in modes) AtomicFiles.writeText(dir.resolve("mutation.json"), report)
            if (ReportMode.COVERAGE in modes) AtomicFiles.writeText(dir.resolve("coverage.json"), report)
        }
    }

    private fun String.escapeXml(): String =
        replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;")
}
