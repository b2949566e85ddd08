/*
 * Collects timing events from a flow run and turns them into a slowest-commands report. record
 * sends each CommandTimingEvent into a per-command entry plus per-phase totals, and each
 * DurationEvent into a per-flow total; events without a duration are ignored. buildSummary keeps
 * commands of at least 1.5s, writes them with the totals to a JSON file when a folder is given,
 * and returns up to five text lines. State only grows across calls, so each summary covers
 * everything recorded so far.
 */
package app.automation

import java.io.File
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Aggregates per-command timing breakdowns from [CommandTimingEvent] events
 * captured during a flow run. Written to `<runFolder>/timing-summary.json` and a
 * short "slowest commands" summary is returned as text lines so bottlenecks are
 * easy to spot.
 */
class TimingSummary {

    private data class CommandTiming(
        val flowId: String,
        val commandId: String,
        val sourceText: String?,
        val durationMs: Long,
        val attempt: Int,
        val phases: Map<String, Long>,
    ) {
        /**
         * Only phases of at least 200ms qualify; e.g. {tapMs=350, waitMs=120} gives "tap 350ms",
         * and if every phase is under 200ms the result is null and no tag is shown.
         */
        fun dominantPhase(): String? = phases
            .filterValues { it >= 200L }
            .maxByOrNull { it.value }
            ?.let { (k, v) -> "${k.removeSuffix("Ms")} ${v}ms" }

        fun toJson(): JsonObject = buildJsonObject {
            put("flowId", flowId)
            put("commandId", commandId)
            sourceText?.let { put("sourceText", it) }
            put("durationMs", durationMs)
            put("attempt", attempt)
            dominantPhase()?.let { put("dominantPhase", it) }
            put("phases", buildJsonObject { phases.forEach { (k, v) -> put(k, v) } })
        }
    }

    private val commands = ArrayList<CommandTiming>()
    /**
     * Insertion order keeps JSON keys in the order flows were first seen.
     */
    private val flowTotals = LinkedHashMap<String, Long>()
    private val phaseTotals = LinkedHashMap<String, Long>()

    fun record(rc: RunnerOutputEvent, flowId: String) {
        when (rc) {
            is CommandTimingEvent -> recordCommand(rc, flowId)
            is DurationEvent -> {
                val d = rc.durationMs ?: return
                // Repeated DurationEvents for the same flowId add up rather than overwrite.
                flowTotals[flowId] = (flowTotals[flowId] ?: 0L) + d
            }
            else -> Unit
        }
    }

    private fun recordCommand(rc: CommandTimingEvent, flowId: String) {
        val total = rc.durationMs ?: return
        // Zero and negative phases are dropped before feeding both the totals and the stored map,
        // so they never reach the JSON.
        val nonZero = rc.phases.filterPositive()
        nonZero.forEach { (k, v) -> phaseTotals[k] = (phaseTotals[k] ?: 0L) + v }
        commands += CommandTiming(
            flowId = flowId,
            commandId = rc.commandId,
            sourceText = rc.sourceText,
            durationMs = total,
            attempt = rc.attempt,
            phases = nonZero,
        )
    }

    /**
     * Returns text lines summarizing the top slowest commands (≥ 1.5s). Also
     * writes the detailed breakdown to `<runFolder>/timing-summary.json` when
     * [runFolder] is provided.
     */
    fun buildSummary(runFolder: String?): List<String> {
        if (commands.isEmpty()) return emptyList()

        val threshold = 1_500L
        // Longest first, capped at 10 for the JSON; the text lines use only the first 5.
        val slow = commands.filter { it.durationMs >= threshold }
            .sortedByDescending { it.durationMs }
            .take(10)

        // Written before the empty check, so flow and phase totals are saved even when no command
        // is slow.
        if (runFolder != null) writeJsonSummary(runFolder, slow)

        if (slow.isEmpty()) return emptyList()
        return buildList {
            add("── ⏱ Slowest commands ──")
            slow.take(5).forEach { c -> add(formatLine(c)) }
        }
    }

    private fun writeJsonSummary(runFolder: String, slow: List<CommandTiming>) {
        val out = File(runFolder).resolve("timing-summary.json")
        out.parentFile?.mkdirs()
        val root = buildJsonObject {
            put("schemaVersion", 1)
            put("slowCommandThresholdMs", 1_500L)
            putJsonArray("topSlowCommands") { slow.forEach { add(it.toJson()) } }
            putJsonObject("flowTotals") {
                flowTotals.forEach { (k, v) -> put(k, v) }
            }
            putJsonObject("phaseTotals") {
                phaseTotals.forEach { (k, v) -> put(k, v) }
            }
        }
        // writeText throws on I/O failure, and that exception reaches buildSummary's caller.
        out.writeText(root.toString())
    }

    private fun formatLine(c: CommandTiming): String {
        // Falls back to commandId when the event carried no source text.
        val label = c.sourceText ?: c.commandId
        // First attempts get no tag; attempt 3 shows " attempt#3".
        val attempt = if (c.attempt > 1) " attempt#${c.attempt}" else ""
        val phase = c.dominantPhase()?.let { " [$it]" } ?: ""
        return "  • $label — ${c.durationMs}ms$attempt$phase"
    }
}
