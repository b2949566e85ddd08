/*
 * Tests how mutation and coverage reports are produced, read from disk and merged. Each test
 * builds an E2eRunner over a JUnit temporary folder, so every report written or read here lives
 * under that folder. Some tests run a script through fetchReport and compare the report it returns
 * with what parseReport later reads back. Others write coverage.json files directly with
 * CoverageParser.format and check how parseSummary merges, prefixes and rejects them.
 */
package app.automation

import ge.devtool.app.model.DevicePlatform
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CoverageReportsTest {
    /**
     * Injected by JUnit before each test; every runner and written report is rooted here.
     */
    @TempDir lateinit var dir: File

    /**
     * A non-null preflight string makes the runner fail before running anything, and that string
     * becomes the error message.
     */
    private fun runner(preflight: String? = null) = E2eRunner(RunnerSettings(dir), preflightErrorProvider = { preflight })

    /**
     * The key serves as the run key and as both identifiers of the suite; the remaining fields are
     * fixed so only the script and the report mode vary.
     */
    private fun request(key: String, yaml: String, mode: ReportMode = ReportMode.MUTATION) =
        MutationRunRequest(key, SuiteSpec(key, key, yaml), emptyList(), DevicePlatform.ANDROID, null, false, mode, null)

    /**
     * Blocks until the run ends and ignores the per-step callback.
     */
    private fun fetch(runner: E2eRunner, request: MutationRunRequest) = runBlocking { runner.fetchReport(request) {} }

    /**
     * Creates the parent folders first, so callers can name nested paths such as
     * n/a/coverage.json.
     */
    private fun write(path: String, vararg files: CoverageFile) =
        File(dir, path).apply { parentFile.mkdirs() }.writeText(CoverageParser.format(CoverageReport(files.toList())))

    @Test
    fun `fetchReport runs a mutation run and returns its report`() {
        // Collects the command id of each step in the order the runner reports them.
        val steps = mutableListOf<String>()
        val report = runBlocking { runner().fetchReport(request("m1", "launchApp\nrunFlow(\"login.flow\")")) { steps += it.commandId } }
        val entries = listOf(CoverageEntry(null, 1), CoverageEntry("login.flow", 2))
        val expected = CoverageReport(listOf(CoverageFile("m1", coverage = FileCoverage(entries))))
        assertEquals(expected, report)
        assertEquals(listOf("launchApp-1", "runFlow-2"), steps)
        // A fresh runner reads the same report back from disk, so the report outlives the runner
        // that wrote it.
        assertEquals(expected, runner().parseReport("m1"))
    }

    @Test
    fun `a failing run without a report raises the runner's message, else its exit code`() {
        // With a preflight error the runner's own message is raised unchanged.
        val e = assertThrows(IllegalStateException::class.java) { fetch(runner("Device offline"), request("m2", "launchApp")) }
        assertEquals("Device offline", e.message)
        val failing = "tap(\"Nowhere-xyz\")"
        // With ReportMode.NONE no report is kept, so the failing tap surfaces only as its exit
        // code.
        val e2 = assertThrows(IllegalStateException::class.java) { fetch(runner(), request("m3", failing, ReportMode.NONE)) }
        assertEquals("Strength check failed (exit 1)", e2.message)
        // The same failing script in mutation mode still returns its report instead of throwing.
        assertEquals(listOf("m4"), fetch(runner(), request("m4", failing))!!.files.map { it.path })
    }

    @Test
    fun `parseSummary merges nested reports in path order with prefixed paths`() {
        // Written before folder a, so the expected order below comes from sorting paths, not from
        // write order.
        write("n/b/coverage.json", CoverageFile("f2.flow"))
        // Covers a path one level up, one two levels up, an absolute path and no path.
        val entries = listOf("../x.flow", "../../x.flow", "/abs/y.flow", null).map { CoverageEntry(it, 1) }
        write("n/a/coverage.json", CoverageFile("f1.flow", coverage = FileCoverage(entries)))
        val files = runner().parseSummary("n")!!.files
        assertEquals(listOf("a/f1.flow", "b/f2.flow"), files.map { it.path })
        // Inside folder a, ../x.flow is prefixed to a/../x.flow, ../../x.flow becomes null, and
        // the absolute and null paths pass through unchanged.
        assertEquals(listOf("a/../x.flow", null, "/abs/y.flow", null), files[0].coverage.entries.map { it.path })
    }

    @Test
    fun `a top-level report wins and rewriteReportPaths names its files`() {
        // A report at the folder's top level beside a nested one.
        write("t/coverage.json", CoverageFile("top.flow"))
        write("t/a/coverage.json", CoverageFile("nested.flow"))
        CoverageReports.rewriteReportPaths(File(dir, "t"), "src", "repo")
        // Only the top-level file is returned, now carrying the source and repository roots passed
        // to rewriteReportPaths.
        assertEquals(listOf(CoverageFile("top.flow", "src", "repo")), runner().parseSummary("t")!!.files)
        // Rewriting a folder that doesn't exist must not create it.
        CoverageReports.rewriteReportPaths(File(dir, "none"), "src", "repo")
        assertFalse(File(dir, "none").exists())
    }

    @Test
    fun `a missing or unreadable report gives null and a warning`() {
        File(dir, "bad").mkdirs()
        // Both files are unreadable JSON, so folder bad has files but no usable report.
        File(dir, "bad/mutation.json").writeText("{")
        File(dir, "bad/coverage.json").writeText("not json")
        // System.err is swapped for a buffer so the warnings can be checked, and restored in the
        // finally block even if an assertion fails.
        val old = System.err
        val err = ByteArrayOutputStream()
        System.setErr(PrintStream(err, true))
        try {
            // A missing folder and a folder of broken files both give null from each parser.
            listOf("none", "bad").forEach { assertNull(runner().parseReport(it)); assertNull(runner().parseSummary(it)) }
        } finally {
            System.setErr(old)
        }
        // The buffered stderr must hold a warning that names the bad folder.
        assertTrue(err.toString().contains("No mutation.json in $dir/bad:"))
        assertTrue(err.toString().contains("No readable coverage in $dir/bad:"))
    }
}
