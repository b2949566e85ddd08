/*
 * Converts each runner output event into display lines tagged with a flow name: a main message,
 * then an optional timing warning, then optional screen-hierarchy notes for failed steps. Failure
 * text is routed through DeviceErrorHints.explain. The instance keeps the end time of the last
 * finished flow, so events must be passed to describe in the order they occurred for the
 * inter-flow gap check to mean anything. Every event is also handed to the TimingSummary before
 * its lines are built.
 */
package app.automation

import java.io.File

/**
 * Turns the runner's structured output events into user-facing progress lines: step narration,
 * pass/fail detail with cause hints, screen-context hints, and bootstrap bottleneck warnings.
 *
 * It is stateful: a flow's start time is measured against the previous flow's end to flag
 * the gap between flows.
 */
internal class RunReporter(
    private val defaultName: String,
    private val logFile: File?,
    private val timing: TimingSummary,
    private val artifactDir: File?,
    private val includeLogs: Boolean,
) {
    /**
     * Set by each DurationEvent and read by the next FlowStartEvent; it is null until the first
     * flow has finished, so the first flow never gets a gap warning.
     */
    private var lastFlowEnd: Long? = null

    /** The lines to show for [event] (usually one, plus any warning / hints). */
    fun describe(event: RunnerOutputEvent, fallback: String): List<RunnerOutputLine> {
        // Run-level events such as LogEvent or RunCompletedEvent have no name and are attributed
        // to defaultName.
        val name = event.nameOrNull() ?: defaultName
        timing.record(event, name)
        // The first line is always present: the event's own message, or fallback for event types
        // messageFor does not describe, such as LogEvent, AssertionEvent or ScreenEvent.
        val lines = buildList {
            add(
                RunnerOutputLine(
                    text = messageFor(event, name) ?: fallback,
                    flowId = name,
                    stepLine = event.stepLine,
                    stepFinished = event.isOptional,
                ),
            )
            // Warnings are tagged with defaultName rather than the flow name, and are also
            // appended to the log file when one was given.
            bottleneckWarning(event)?.let { warning ->
                add(RunnerOutputLine(defaultName, warning))
                logFile?.appendText("$warning\n")
            }
            // Hierarchy notes need all three: includeLogs, a FailedStep, and an artifact
            // directory.
            if (includeLogs && event is FailedStep) {
                artifactDir?.let { dir ->
                    describeFailedHierarchy(event, dir).forEach { add(RunnerOutputLine(name, it)) }
                }
            }
        }
        return lines
    }

    /**
     * This `when` has no else branch, so a new event type will not compile until it is listed
     * here.
     */
    private fun RunnerOutputEvent.nameOrNull(): String? = when (this) {
        is StepEvent -> name
        is CommandTimingEvent -> name
        is FailedStep -> name
        is FlowStartEvent -> identity.name
        is DurationEvent -> name
        is AssertionEvent -> name
        is GestureEvent -> name
        is ScreenEvent -> name
        is UiNode -> name
        is LogEvent, is InfoEvent, is RunStartedEvent, is SessionStartedEvent, is RunCompletedEvent -> null
    }

    /**
     * Only StepEvents whose commandId fits CommandIdRules.commandIdRegex carry a source line;
     * every other event gives null.
     */
    private val RunnerOutputEvent.stepLine: Int?
        get() = (this as? StepEvent)?.takeIf { it.commandId.matches(CommandIdRules.commandIdRegex) }?.sourceLine

    /**
     * True only for a CommandTimingEvent with a matching commandId whose isOptional is true.
     */
    private val RunnerOutputEvent.isOptional: Boolean
        get() = (this as? CommandTimingEvent)?.takeIf { it.commandId.matches(CommandIdRules.commandIdRegex) }?.isOptional == true

    private fun messageFor(context: RunnerOutputEvent, name: String): String? = when (context) {
        is RunStartedEvent -> "native run started"
        is SessionStartedEvent -> "native session started"
        is FlowStartEvent -> "native flow started: $name"
        is DurationEvent -> "native flow completed: ${context.status.name}" + context.durationMs?.let { " in ${formatDuration(it)}" }.orEmpty()
        is StepEvent -> "▶ ${context.rawYaml}"
        is CommandTimingEvent -> successMessage(context)
        is FailedStep -> failureMessage(context)
        is UiNode -> StepFactory.describe(context)
        is RunCompletedEvent -> "native run completed: exitCode=${context.exitCode}"
        else -> null
    }

    private fun failureMessage(failed: FailedStep): String {
        // With no command, the hint's first line becomes the headline, so "❌ hint — 1.2s" is
        // followed by the indented Details line taken from the rest of the explanation.
        val duration = failed.durationMs?.let { " — ${formatDuration(it)}" }.orEmpty()
        val explanation = DeviceErrorHints.explain(failed.error)
        val firstLine = explanation.substringBefore('\n')
        return failed.command?.let { "❌ $it$duration\n   $explanation" }
            ?: "❌ $firstLine$duration${explanation.removePrefix(firstLine)}"
    }

    private fun successMessage(event: CommandTimingEvent): String {
        val label = event.label ?: event.commandId
        val duration = event.durationMs?.let { " — ${formatDuration(it)}" }.orEmpty()
        // An optional step that failed is shown as a warning with its failure message instead of a
        // check mark.
        val failure = event.optionalFailure ?: return "✅ $label$duration"
        return "⚠️ $label$duration\n   failed, continuing: ${failure.message}"
    }

    private fun describeFailedHierarchy(failed: FailedStep, runDir: File): List<String> {
        val node = failed.hierarchy
        // A failure with no hierarchy, or only whitespace, produces no extra lines.
        if (node.isNullOrBlank()) return emptyList()
        val target = failed.command?.let(HierarchyReader::parseActionArg)
        return HierarchyReader.describeScreen(runDir, node, target)
    }

    /**
     * Warns about bootstrap bottlenecks: slow standalone steps (≥1.5s), a gap of ≥3s
     * between flows, and a single flow taking ≥15s.
     */
    private fun bottleneckWarning(context: RunnerOutputEvent): String? {
        return when (context) {
            is FlowStartEvent -> {
                // Needs both a start time and an earlier flow end: an end of 10_000 and a start of
                // 13_500 give a gap of 3500, which is at least 3_000, so a warning is shown.
                val gap = context.startedAt?.let { start -> lastFlowEnd?.let { start - it } }
                if (gap != null && gap >= 3_000) "⏱ bottleneck: inter-flow gap ${gap}ms (target <= 3000ms)" else null
            }
            is DurationEvent -> {
                // Overwritten by every DurationEvent, whether or not it is slow.
                lastFlowEnd = context.finishedAt
                context.durationMs?.takeIf { it >= 15_000 }?.let {
                    "⏱ bottleneck: slow flow '${context.name}' took ${it}ms"
                }
            }
            is CommandTimingEvent -> {
                // The thresholds are inclusive: exactly 1_500 ms already warns.
                context.durationMs?.takeIf { it >= 1_500 }?.let { duration ->
                    slowStepWarning(context, duration)
                }
            }
            else -> null
        }
    }

    /** A standalone slow step names its heaviest sub-steps (≥200ms), slowest first. */
    private fun slowStepWarning(event: CommandTimingEvent, durationMs: Long): String {
        val label = event.label ?: event.commandId
        // Sub-step timings come from the event's phases map after filterPositive.
        val slowest = slowestSummary(event.phases.filterPositive())
        return "⏱ slow $label took ${durationMs}ms$slowest"
    }

    /**
     * Entries under 200 ms are dropped and the rest are listed slowest first with any "Ms" suffix
     * removed: {waitMs=900, tapMs=400, findMs=150} gives " (wait 900, tap 400ms)" with each value
     * followed by "ms", that is " (wait 900ms, tap 400ms)". With no entries left, the result is an
     * empty string.
     */
    private fun slowestSummary(sub: Map<String, Long>): String {
        val parts = sub.entries
            .filter { (_, millis) -> millis >= 200 }
            .sortedByDescending { (_, millis) -> millis }
        return if (parts.isEmpty()) "" else parts.joinToString(prefix = " (", postfix = ")") { (key, millis) ->
            "${key.removeSuffix("Ms")} ${millis}ms"
        }
    }

    companion object {
        /**
         * Below one second the result is whole milliseconds; above that, the tenths digit is
         * truncated rather than rounded: 999 gives "999ms", 1_234 gives "1.2s", and 1_999 gives
         * "1.9s".
         */
        fun formatDuration(milliseconds: Long): String {
            if (milliseconds < 1_000) return "${milliseconds}ms"
            val seconds = milliseconds / 1_000
            val tenths = (milliseconds % 1_000) / 100
            return "$seconds.${tenths}s"
        }
    }
}

/**
 * The same class under a second name; it adds no behaviour.
 */
internal typealias BottleneckRecorder = RunReporter
