/*
 * Tests reading a run folder into steps, artifacts, a run summary and raw text, and saving a
 * checked screenshot as its baseline. Fixtures are written as JSON with single quotes that j turns
 * into double quotes: run.json lists the units and events.jsonl holds one event per line.
 * RunLogParser turns event lines into steps and screenshot checks, ReportParser builds on it for
 * whole folders, and ScreenshotSaver takes an ArtifactRef from listArtifacts and copies its
 * picture to the project.
 */
package app.automation

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.PrintStream
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ReportParserTest {
    @TempDir lateinit var dir: File

    /**
     * Lets fixtures use single quotes inside Kotlin strings; note it also replaces any apostrophe
     * in the text.
     */
    private fun j(vararg lines: String) = lines.joinToString("\n") { it.replace('\'', '"') }

    private fun file(f: File, text: String = "png") = f.apply { parentFile.mkdirs(); writeText(text) }

    /**
     * more is spliced in before the closing brace to add path fields to the event.
     */
    private fun check(cmd: String, status: String, name: String, more: String = "") =
        "{'type':'screenshot.checked','name':'$name','status':'$status','commandId':'$cmd','sessionId':'s','flowId':'f'$more}"

    /**
     * Every check event uses session s and flow f, matching this flow.started event.
     */
    private val flow = "{'type':'flow.started','sessionId':'s','flow':{'id':'f','displayName':'Login'}}"

    @Test
    fun `parseReport reads a run folder`() {
        val run = File(dir, "run")
        // The first unit has an unknown status and must be skipped with a warning; the login unit
        // supplies the run's name, platform, device and duration below.
        val units = j("{'units':[{'name':'x','status':'BOGUS'},{'name':'login','label':'Login','platform':'android','device':'emulator-5554','status':'FAILED','duration':900},{'name':'b','status':'PASSED'}]}")
        file(File(run, "run.json"), units)
        val base = file(File(dir, "base.png"))
        file(File(run, "events.jsonl"), j(
            "{'type':'run.started','runId':'r1'}", "{'type':'session.started','session':{'device':{'displayName':'Pixel'}}}", flow,
            "{'type':'command.started','commandId':'tap-3','commandType':'tap','sourceLine':3,'timestampEpochMs':110}",
            "{'type':'command.failed','commandId':'tap-3','message':'not found','screenshotPath':'❌ tap.png'}",
            check("tap-3", "Diffed", "home", ",'actualPath':'shots/home.png','diffPath':'gone.png','baselinePath':'$base'"),
            "{'type':'flow.completed','status':'FAILED'}",
        ))
        // Emoji-named files sort ahead of plain ones: ❌ and ⚠️ first, then a.png before
        // shots/home.png.
        listOf("❌ tap.png", "⚠️ slow.png", "shots/home.png", "a.png").forEach { file(File(run, it)) }
        val old = System.err
        val err = ByteArrayOutputStream()
        System.setErr(PrintStream(err, true))
        // stderr is restored in finally before any assertion can fail.
        val p = try { ReportParser.parseReport(run.path)!! } finally { System.setErr(old) }
        assertTrue(err.toString().contains("Unreadable unit in run.json"))
        assertEquals(listOf("❌ tap.png", "⚠️ slow.png", "a.png", "shots/home.png"), p.entries.map { it.label })
        // raw holds each source file under a ==== name ==== heading.
        assertTrue(p.raw.contains("==== run.json ====\n$units") && p.raw.contains("==== events.jsonl ====\n{\"type\":\"run.started\""))
        // The failure message and screenshot from command.failed are merged into the step opened
        // by command.started.
        val step = CommandStep("tap", "FAILED", "not found", "tap-3", "tap", 3, 110, null, "❌ tap.png")
        assertEquals(listOf(step), p.steps)
        val r = p.run
        assertEquals(listOf("r1", "Pixel", "Login", "FAILED", "login", "Login", "android", "emulator-5554", 900L),
            listOf(r.runId, r.deviceName, r.flowName, r.status, r.name, r.label, r.platform, r.device, r.durationMs))
        val a = p.artifacts.single()
        // The actual picture resolves inside the run folder, the missing diff gives null, and the
        // existing baseline sets referenceExists.
        assertEquals(listOf(File(run, "shots/home.png"), null, true), listOf(a.actual, a.diff, a.referenceExists))
        assertEquals(p.artifacts, ReportParser.listArtifacts(run.path))
        assertEquals(ResultSummary("FAILED", 900), ReportParser.summarize(run.path))
        // The root is taken from a native artifacts: log line.
        assertEquals(run.absolutePath, ReportParser.findReportRoot(listOf("native artifacts: $run")))
    }

    @Test
    fun `without events a folder gives a step per unit and a bare path needs images, logs or a run`() {
        val run = File(dir, "run")
        // This folder has no events.jsonl, so steps come from units.
        file(File(run, "run.json"), j("{'units':[{'name':'a','label':'A','status':'PASSED'},{'name':'b','status':'WARNING','detail':'slow'}]}"))
        // The label is used when present, PASSED reads as COMPLETED, and detail becomes the
        // evidence.
        assertEquals(listOf(CommandStep("Flow A", "COMPLETED"), CommandStep("Flow b", "WARNING", "slow")), ReportParser.parseReport(run.path)!!.steps)
        assertEquals(emptyList<ArtifactRef>(), ReportParser.listArtifacts(run.path))
        assertNull(ReportParser.parseReport(File(dir, "none").path))
        val logs = file(File(dir, "logs/x.log")).parentFile
        val empty = File(dir, "empty").apply { mkdirs() }
        // The bare logs folder is first and holds a .log file, so it is returned.
        assertEquals(logs.path, ReportParser.findReportRoot(listOf(logs.path, "native artifacts: $empty", empty.path)))
    }

    @Test
    fun `RunLogParser keeps a command's last check per flow run and drops superseded provisional ones`() {
        val log = RunLogParser.parse(j(
            flow, check("c1", "Pending", "p1"), check("c2", "Diffed", "d1"), check("c3", "Pending", "p3"),
            flow, check("c1", "Match", "m1"), check("c2", "Diffed", "d2"), check("c4", "Match", "x"), check("c2", "Match", "d3"),
        ).lines())
        // d3 keeps c2's earlier place in the second run, so it comes before x.
        assertEquals(listOf("d1", "p3", "m1", "d3", "x"), log.checks.map { it.name })
    }

    @Test
    fun `RunLogParser marks optional failures WARNED`() {
        val log = RunLogParser.parse(j(
            "{'type':'command.started','commandId':'tap-1','commandType':'tap'}",
            "{'type':'command.completed','commandId':'tap-1','optionalFailure':{'message':'not seen'}}",
            "{'type':'command.completed','commandId':'shot-2','sourceText':'shot','artifacts':['a.png','b.png']}",
        ).lines())
        // optionalFailure turns a completion into WARNED with its message; artifacts are joined as
        // Artifacts: a.png, b.png.
        assertEquals(listOf("tap WARNED not seen", "shot COMPLETED Artifacts: a.png, b.png"), log.steps.map { "${it.line} ${it.status} ${it.evidence}" })
    }

    @Test
    fun `ScreenshotSaver saves a check's picture as its baseline and refuses what it can't`() {
        val project = file(File(dir, "p/app.flow")).parentFile
        val run = File(project, "runs/1")
        val target = File(project, "screenshots/home.png")
        file(File(run, "home.png"), "pixels")
        // The baseline path is inside the project's screenshots folder.
        file(File(run, "events.jsonl"), j(flow, check("tap-1", "Diffed", "home", ",'actualPath':'home.png','baselinePath':'$target'")))
        val c = ReportParser.listArtifacts(run.path).single()
        assertNull(ScreenshotSaver.saveError(c, project))
        // Saving copies the run's picture over the baseline path.
        ScreenshotSaver.saveScreenshot(c, project)
        assertEquals("pixels", target.readText())
        fun err(r: ArtifactRef) = ScreenshotSaver.saveError(r, project)
        val gone = "the run's copy of the screen is gone"
        assertEquals("the run kept no copy of the screen", err(c.copy(actual = null)))
        assertEquals("the run didn't say where the picture is saved", err(c.copy(expectedReference = null)))
        assertEquals(gone, err(c.copy(actual = File(run, "missing.png"))))
        // A picture outside the run folder is treated as gone even though the file exists.
        assertEquals(gone, err(c.copy(actual = file(File(dir, "out.png")))))
        assertEquals("the saved picture isn't a .png", err(c.copy(expectedReference = File(project, "screenshots/a.jpg"))))
        // The target must be under a screenshots folder of this project, not any screenshots
        // folder.
        assertEquals("the saved picture isn't in a project's screenshots folder", err(c.copy(expectedReference = File(dir, "screenshots/a.png"))))
        val e = assertThrows(IOException::class.java) { ScreenshotSaver.saveScreenshot(c.copy(actual = null), project) }
        // saveScreenshot raises the saveError reason, prefixed with the check's name.
        assertEquals("Can't accept \"home\": the run kept no copy of the screen", e.message)
    }
}
