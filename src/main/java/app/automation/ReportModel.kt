package app.automation

import ge.devtool.app.model.wireJson
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject

/** The files of a run folder: `run.json` (its units) and `events.jsonl` (its events). */
object ReportLocator {
    fun runJsonFile(dir: File): File = dir.resolve("run.json")

    fun eventsFile(dir: File): File = dir.resolve("events.jsonl")

    /**
     * Either file alone makes a folder count as a run folder.
     */
    fun isRunDir(dir: File): Boolean = dir.isDirectory && (runJsonFile(dir).isFile || eventsFile(dir).isFile)

    /**
     * The units of `run.json` (`{"units": [ … ]}`); a unit that can't be read is handed to [onError]
     * and skipped. A missing or unreadable file has no units.
     */
    fun readRunUnits(dir: File, onError: (Throwable) -> Unit): List<TestResult> {
        // A missing file, bad JSON, a root that isn't an object, or `units` absent or not an array
        // all give no units, without a call to onError.
        val units = runCatching {
            wireJson.parseToJsonElement(runJsonFile(dir).readText()).jsonObject["units"] as? JsonArray
        }.getOrNull().orEmpty()
        // Each unit is decoded on its own, so one bad unit leaves the others; a unit without
        // `status` fails, as it has no default.
        return units.mapNotNull { unit ->
            runCatching { wireJson.decodeFromJsonElement(TestResult.serializer(), unit) }
                .onFailure(onError)
                .getOrNull()
        }
    }
}

/** One unit (flow) of `run.json`. */
@Serializable
data class TestResult(
    val name: String,
    val label: String = "",
    val platform: String? = null,
    val device: String? = null,
    val status: EntryStatus,
    val duration: Long? = null,
    val detail: String? = null,
)

/** A status, most severe first: sorting by it puts failures first. */
enum class EntryStatus { FAILED, WARNING, PASSED }

/** A run folder read by [ReportParser.parseReport]. */
data class ParsedReport(
    val path: String,
    val entries: List<ReportEntry>,
    val raw: String,
    val steps: List<CommandStep>,
    val run: RunSummary,
    val artifacts: List<ArtifactRef>,
)

/** A screenshot of a run folder; [label] is its path in the folder. */
data class ReportEntry(val file: File, val label: String, val status: EntryStatus)

data class ResultSummary(val status: String, val durationMs: Long?)

/** What a run's events and `run.json` say about the run. */
data class RunSummary(
    val runId: String? = null,
    val status: String? = null,
    val startedAt: Long? = null,
    val finishedAt: Long? = null,
    val durationMs: Long? = null,
    val deviceName: String? = null,
    val flowId: String? = null,
    val flowName: String? = null,
    val flowStepLines: List<Int?> = emptyList(),
    val flowCommandIds: List<String> = emptyList(),
    val name: String? = null,
    val label: String? = null,
    val platform: String? = null,
    val device: String? = null,
)

/** One command of a run: its [line] of script, its status and what shows it ([evidence]). */
data class CommandStep(
    val line: String,
    val status: String,
    val evidence: String = "",
    val commandId: String? = null,
    val commandType: String? = null,
    val sourceLine: Int? = null,
    val startedAtMs: Long? = null,
    val durationMs: Long? = null,
    val screenshotPath: String? = null,
)

/**
 * A screenshot check: the [actual] picture, its [diff] against the baseline, and the baseline
 * ([expectedReference]), which is where an accepted picture is saved.
 */
data class ArtifactRef(
    val name: String,
    val source: ArtifactSource?,
    val detail: String,
    val commandId: String,
    val expectedReference: File?,
    val actual: File?,
    val diff: File?,
    val percent: Double?,
    val tolerancePercent: Double?,
    val sessionId: String,
    val flowId: String,
    val referenceExists: Boolean = false,
) {
    /** Not yet a final result: a later check of the same command replaces it. */
    val provisional: Boolean get() = source?.terminal != true
}

/** The status of a screenshot check. */
enum class ArtifactSource(val terminal: Boolean) {
    /**
     * Only Pending is not terminal; an artifact whose source is null counts as provisional too.
     */
    Pending(false),
    Match(true),
    Updated(true),
    Diffed(true),
}

/** Tells a project folder: one that holds flow scripts (`*.flow`). */
object ProjectDetector {
    /**
     * listFiles is null for a file or an unreadable folder, which gives false; only direct
     * children count, and `.FLOW` does not match.
     */
    fun isProjectDir(dir: File): Boolean = dir.listFiles()?.any { it.isFile && it.extension == "flow" } == true
}
