/*
 * Finds a test run's output folder in console lines and reads it into a ParsedReport.
 * findReportRoot picks the folder. parseReport then gathers screenshots from the whole tree, the
 * parsed events log, the first run.json unit and the raw text of both files. Steps and metadata
 * come from the events log first and fall back to run units. ReportLocator supplies file locations
 * and run-folder checks.
 */
package app.automation

import ge.devtool.app.storage.AppLogger
import java.io.File

object ReportParser {

    /**
     * Returns null when neither pass finds a folder. The marker pass returns an absolute path,
     * while the fallback pass returns the line as written.
     */
    fun findReportRoot(lines: List<String>): String? {
        // Lines are scanned from last to first, so the most recently printed folder wins.
        for (line in lines.asReversed()) {
            val candidate = line.substringAfter("native artifacts:", "").trim()
            if (candidate.isNotBlank()) {
                val file = File(candidate)
                if (file.isValidRun()) return file.absolutePath
            }
        }

        for (line in lines.asReversed()) {
            val candidate = line.trim()
            // Lines containing spaces are skipped here, so a folder with a space in its path can
            // only be found through the marker pass.
            if (candidate.isAbsolutePath() && !candidate.contains(" ")) {
                val dir = File(candidate)
                if (dir.exists() && dir.isDirectory) {
                    val hasImages = dir.listFiles()?.any { it.extension == "png" } == true
                    val hasLogs = dir.listFiles()?.any { it.extension == "log" } == true
                    if (hasImages || hasLogs || dir.isValidRun()) return candidate
                }
            }
        }

        return null
    }

    fun parseReport(path: String): ParsedReport? {
        val folder = File(path)
        if (!folder.exists() || !folder.isDirectory) return null

        // Entries are ordered by the declaration order of their status, then by relative path.
        val entries = folder.findPngs()
            .map { png -> png.toEntry(folder) }
            .sortedWith(compareBy({ it.severityRank }, { it.entryName }))

        val events = ReportLocator.eventsFile(folder)
        val runInfo = if (events.isFile) RunLogParser.parse(events.readLines()) else null
        val result = folder.readResults().firstOrNull()
        val rawText = folder.collectRawText()
        // An events log with no steps falls back to steps built from the run.json units.
        val steps = runInfo?.steps?.takeIf { it.isNotEmpty() } ?: folder.toSteps()
        val state = runInfo?.summary ?: RunSummary()
        val meta = mergeMetadata(state, result)
        val artifacts = runInfo?.checks.orEmpty().map { it.resolveArtifact(folder) }

        return ParsedReport(
            path = path,
            entries = entries,
            raw = rawText,
            steps = steps,
            run = meta,
            artifacts = artifacts
        )
    }

    fun listArtifacts(path: String): List<ArtifactRef> {
        val folder = File(path)
        val events = ReportLocator.eventsFile(folder)
        if (!events.isFile) return emptyList()
        return RunLogParser.parse(events.readLines()).checks.map { it.resolveArtifact(folder) }
    }

    fun summarize(path: String): ResultSummary? {
        // Returns null when run.json yields no readable unit; otherwise only the first unit's
        // status and duration are kept.
        val first = File(path).readResults().firstOrNull() ?: return null
        return ResultSummary(
            status = first.status.name,
            durationMs = first.duration
        )
    }

    private fun File.isValidRun(): Boolean = ReportLocator.isRunDir(this)

    private fun mergeMetadata(
        state: RunSummary,
        result: TestResult?
    ): RunSummary {
        if (result == null) return state
        // Fields already set from the events log win; only null ones are filled from the first run
        // unit.
        return state.copy(
            name = state.name ?: result.name,
            label = state.label ?: result.label,
            platform = state.platform ?: result.platform,
            device = state.device ?: result.device,
            durationMs = state.durationMs ?: result.duration
        )
    }

    private fun String.isAbsolutePath(): Boolean {
        // Accepts Unix paths like /data/run, UNC paths that start with two backslashes, and drive
        // paths like C:\run, where index 1 is a colon and index 2 is a slash.
        return startsWith("/") || startsWith("\\\\") || (length >= 3 && this[1] == ':' && (this[2] == '\\' || this[2] == '/'))
    }

    private fun File.isPng(): Boolean = isFile && extension.equals("png", ignoreCase = true)

    private fun File.findPngs(): List<File> = walkTopDown().filter { it.isPng() }.toList()

    private fun File.readResults(): List<TestResult> {
        return ReportLocator.readRunUnits(this) { throwable ->
            logUnreadable(this, throwable)
        }
    }

    /**
     * A passed unit is reported as COMPLETED, and other statuses keep their enum name. An empty
     * label falls back to the unit name.
     */
    private fun File.toSteps(): List<CommandStep> =
        readResults().map { result ->
            CommandStep(
                line = "Flow ${result.label.ifEmpty { result.name }}",
                status = if (result.status.name == "PASSED") "COMPLETED" else result.status.name,
                evidence = result.detail.orEmpty()
            )
        }

    private fun File.toEntry(base: File): ReportEntry {
        // relativeTo throws when no relative path exists, for example on a different root, so the
        // bare file name is used instead.
        val path = runCatching { relativeTo(base).path }.getOrDefault(name)
        // The screenshot's status is marked by an emoji in its file name.
        val status = when {
            // Failure is tested first, so a name carrying both marks counts as FAILED.
            name.contains("❌") -> EntryStatus.FAILED
            name.contains("⚠️") -> EntryStatus.WARNING
            name.contains("⚠") -> EntryStatus.WARNING
            else -> EntryStatus.PASSED
        }
        return ReportEntry(file = this, label = path, status = status)
    }

    private val ReportEntry.entryName: String
        get() = label

    private val ReportEntry.severityRank: Int
        get() = status.ordinal

    private fun logUnreadable(file: File, e: Throwable) {
        AppLogger.w("ReportParser", "Unreadable unit in run.json of ${file.path}", e)
    }

    private fun File.collectRawText(): String {
        val sb = StringBuilder()

        val runJson = ReportLocator.runJsonFile(this)
        if (runJson.isFile) {
            sb.appendLine("==== run.json ====")
            sb.appendLine(runJson.readText())
        }

        val events = ReportLocator.eventsFile(this)
        if (events.isFile) {
            // The blank separator is added only when the run.json section came first. With neither
            // file present, the result is empty.
            if (sb.isNotEmpty()) sb.appendLine()
            sb.appendLine("==== events.jsonl ====")
            sb.appendLine(events.readText())
        }

        return sb.toString()
    }

    private fun ArtifactRef.resolveArtifact(dir: File): ArtifactRef {
        // Actual and diff paths are resolved against the run folder and become null when no such
        // file exists. A null reference path counts as not existing.
        val actualFile = actual?.let { dir.resolve(it) }?.takeIf { it.isFile }
        val diffFile = diff?.let { dir.resolve(it) }?.takeIf { it.isFile }
        val referenceExists = expectedReference?.isFile ?: false
        return copy(actual = actualFile, diff = diffFile, referenceExists = referenceExists)
    }
}
