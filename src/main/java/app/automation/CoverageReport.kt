package app.automation

import ge.devtool.app.model.wireJson
import kotlinx.serialization.Serializable

/** A coverage or mutation report: the flow files a run covered. */
@Serializable
data class CoverageReport(val files: List<CoverageFile> = emptyList())

/** One covered file; [sourceRoot] and [repoRoot] say where its paths start. */
@Serializable
data class CoverageFile(
    val path: String,
    val sourceRoot: String? = null,
    val repoRoot: String? = null,
    val coverage: FileCoverage = FileCoverage(),
)

/**
 * Every field has a default, so a file without `coverage` or `entries` reads as empty lists
 * instead of failing.
 */
@Serializable
data class FileCoverage(val entries: List<CoverageEntry> = emptyList())

/** One covered line; [path] is the file it refers to (a flow it runs), relative to the report's folder. */
@Serializable
data class CoverageEntry(val path: String? = null, val line: Int? = null)

/** Reads and writes reports as JSON. */
object CoverageParser {
    /**
     * wireJson ignores unknown keys, so reports with extra fields still parse; text that isn't
     * valid JSON for this shape throws.
     */
    fun parse(text: String): CoverageReport = wireJson.decodeFromString(CoverageReport.serializer(), text)

    fun format(report: CoverageReport): String = wireJson.encodeToString(CoverageReport.serializer(), report)
}
