/*
 * Tests a single flow run end to end and the helpers that narrate it. run wraps a script in a flow
 * with an appId header, subscribes to the runner's output, flow-event and result streams before
 * starting, runs the flow, then stops collecting. Other tests drive RunReporter, FailureEnricher
 * and DeviceErrorHints directly with hand-made events and error text.
 */
package app.automation

import ge.devtool.app.model.DevicePlatform
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class RunFlowTest {
    @TempDir lateinit var dir: File

    /**
     * Everything one run produced: exit code, output text, flow events and final results.
     */
    private class Run(val code: Int, val lines: List<String>, val flows: List<FlowEvent>, val results: List<RunnerRunResult>)

    /**
     * Starting undispatched on Unconfined subscribes at once, so events emitted as soon as runFlow
     * starts aren't missed.
     */
    private fun <T> CoroutineScope.into(flow: SharedFlow<T>, out: MutableList<T>) =
        launch(Dispatchers.Unconfined, start = CoroutineStart.UNDISPATCHED) { flow.collect { out += it } }

    private fun run(runner: E2eRunner, script: String, runDirName: String? = null) = runBlocking {
        val (lines, flows, results) = Triple(mutableListOf<RunnerOutputLine>(), mutableListOf<FlowEvent>(), mutableListOf<RunnerRunResult>())
        val jobs = listOf(into(runner.events, lines), into(runner.locale, flows), into(runner.progress, results))
        val flow = FlowDefinition("pay", "pay", "appId: com.example.shop\n---\n$script")
        val code = runner.runFlow(flow, "rf-1", DevicePlatform.ANDROID, runDirName = runDirName, alias = "shop", coverageEnabled = true)
        // Collectors never finish on their own, so they are cancelled once the run returns.
        jobs.forEach { it.cancel() }
        Run(code, lines.map { it.text }, flows, results)
    }

    @Test
    fun `runFlow narrates a passing and a failing flow`() {
        // The stub device reads its screen from this file, which shows a single Welcome element.
        val screen = File(dir, "s.xml").apply { writeText("<node text=\"Welcome\"/>") }.path
        System.setProperty("devtool.stub.screen", screen)
        val runner = E2eRunner(RunnerSettings(dir, verboseNativeLogs = true))
        try {
            // The typed password must be masked in the echoed command.
            val ok = run(runner, "inputText(\"password=hunter2\")\nassertVisible(\"Welcome\")", "r1")
            val runDir = File(dir, "r1")
            val t = ToolchainStatus.state.value
            val v = DriverLabels::versionLine
            assertEquals(0, ok.code)
            assertTrue(ok.lines.containsAll(listOf("native artifacts: ${runDir.absolutePath}", "native run started",
                v(t.runnerName, t.runnerVersion), v(t.driverName, t.driverVersion),
                "native flow started: pay")))
            assertEquals(listOf("▶ inputText(\"password=***\")", "▶ assertVisible(\"Welcome\")"), ok.lines.filter { it.startsWith("▶") })
            // One ✅ line with a duration per passing command.
            assertEquals(2, ok.lines.count { it.matches(Regex("✅ \\S+ — \\d+ms")) })
            assertTrue(ok.lines.any { it.startsWith("native flow completed: PASSED") })
            assertEquals(listOf(0 to runDir.absolutePath), ok.results.map { it.exitCode to it.artifactRoot })
            assertEquals(FlowEvent.FlowStarted("pay", "pay", "rf-1"), ok.flows.first())
            assertEquals("PASSED", (ok.flows.last() as FlowEvent.FlowCompleted).status)
            assertTrue(File(runDir, "bottlenecks.log").isFile && File(runDir, "timing-summary.json").isFile)
            // Coverage records the flow id as source root and the alias as repository root.
            assertEquals(listOf("pay" to "shop"), CoverageReports.readCoverageReport(runDir)!!.files.map { it.sourceRoot to it.repoRoot })

            val bad = run(runner, "launchApp\nassertVisible(\"Missing\")")
            assertNotEquals(0, bad.code)
            val i = bad.lines.indexOfFirst { it.startsWith("❌ assertVisible(\"Missing\")") }
            assertTrue("not on screen" in bad.lines[i])
            // The line after the failure lists what is visible, including Welcome.
            assertTrue(bad.lines[i + 1].startsWith("   visible on screen") && "     • \"Welcome\"" in bad.lines)
            val done = bad.flows.last() as FlowEvent.FlowCompleted
            assertEquals("FAILED", done.status)
            assertTrue(done.error!!.startsWith("assertVisible(\"Missing\"): Element \"Missing\" is not on screen"))
            // The failed flow's screenshot exists on disk.
            assertTrue(File(done.screenshotPath!!).isFile)
        } finally {
            // Cleared in finally so later tests don't see this screen.
            System.clearProperty("devtool.stub.screen")
        }
    }

    @Test
    fun `a preflight error ends the run with -1`() {
        val r = run(E2eRunner(RunnerSettings(dir), preflightErrorProvider = { "adb: not found token=abc" }), "launchApp")
        // Both the returned code and the published result are -1.
        assertEquals(listOf(-1, -1), listOf(r.code) + r.results.map { it.exitCode })
        // The preflight text gets a hint and a Details part, with the token value masked.
        assertTrue(r.lines.any { it.startsWith("❌ Can't find adb") && it.endsWith("Details: adb: not found token=***") })
    }

    @Test
    fun `RunReporter narrates and warns about bottlenecks`() {
        val log = File(dir, "b.log").apply { writeText("") }
        // Bottleneck warnings are appended to b.log.
        val r = RunReporter("run", log, TimingSummary(), null, false)
        fun d(e: RunnerOutputEvent) = r.describe(e, "raw").map { it.text }
        fun start(at: Long) = d(FlowStartEvent(ScenarioSpec("f", "f", ""), null, at))
        fun end(ms: Long, at: Long) = d(DurationEvent("f", "f", EntryStatus.PASSED, null, ms, at))
        val phases = mapOf("tapMs" to 300L, "waitMs" to 199L, "lookupMs" to 900L)
        // At 1600ms a slow warning lists phases largest first; waitMs at 199 isn't listed.
        assertEquals(listOf("✅ tap-2 — 1.6s", "⏱ slow tap-2 took 1600ms (lookup 900ms, tap 300ms)"),
            d(CommandTimingEvent("f", "tap-2", 1600, phases = phases)))
        // At 1499ms no warning, and the seconds shown are truncated to 1.4 rather than rounded.
        assertEquals(listOf("✅ tap-3 — 1.4s"), d(CommandTimingEvent("f", "tap-3", 1499, phases = phases)))
        // A 15000ms flow is reported as a bottleneck; the flow ends at 20000.
        assertEquals(listOf("native flow completed: PASSED in 15.0s", "⏱ bottleneck: slow flow 'f' took 15000ms"), end(15_000, 20_000))
        // A start 2999ms after the last end gives no gap warning.
        assertEquals(1, start(22_999).size)
        // 14999ms is under the slow-flow limit.
        assertEquals(1, end(14_999, 30_000).size)
        // 30000 to 33000 is exactly 3000ms, which still warns.
        assertEquals("⏱ bottleneck: inter-flow gap 3000ms (target <= 3000ms)", start(33_000)[1])
        // Only the three ⏱ warnings reach the log.
        assertEquals(3, log.readLines().size)
    }

    @Test
    fun `FailureEnricher enriches only a failed flow completion`() {
        val e = FailureEnricher(dir)
        val x = LogEvent("x")
        val failed = FlowEvent.FlowCompleted("k", "f", "FAILED")
        // A failed step yields nothing yet and is remembered for the flow's completion.
        assertNull(e.enrich(FailedStep("n", "f", "tap", "adb: not found", label = "tap(\"A\")", screenshot = "s.png"), null))
        val other = failed.copy(flowId = "g")
        // A completion for another flow passes through unchanged.
        assertEquals(other, e.enrich(x, other))
        val error = "tap(\"A\"): " + DeviceErrorHints.explain("adb: not found")
        // The matching failed completion gets the step label plus the explained error, and the
        // screenshot resolved under dir.
        assertEquals(failed.copy(error = error, screenshotPath = File(dir, "s.png").absolutePath), e.enrich(x, failed))
        e.enrich(FailedStep("n", "f", "tap", "boom"), null)
        val passed = failed.copy(status = "PASSED")
        // A PASSED completion is left as is even after a failure was recorded.
        assertEquals(passed, e.enrich(x, passed))
    }

    @Test
    fun `DeviceErrorHints explains known errors`() {
        val h = DeviceErrorHints
        // A known error is its hint followed by an indented Details line.
        assertEquals(h.hintFor("adb: not found") + "\n   Details: adb: not found", h.explain("adb: not found"))
        val ios = h.explain("xcodebuild failed\n  error: iOS 17.2 is not installed\n")
        // The hint and Details come from the error line, not the first line of output.
        assertTrue(ios.startsWith("Xcode is missing the iOS 17.2 platform") && ios.endsWith("Details: error: iOS 17.2 is not installed"))
        // Unknown text is only trimmed; blank text becomes unknown error.
        assertEquals("odd thing", h.explain("  odd thing \n"))
        assertEquals("unknown error", h.explain(" "))
        assertNull(h.hintFor("odd thing") ?: h.hintFor(""))
    }
}
