package app.automation

/**
 * The structured events that the native runner reports for a run, in the order they happen:
 * run and session start, each flow's start, its steps and commands, its duration, run completion.
 */
sealed class RunnerOutputEvent

/** A command is about to run. [sourceLine] is its line in the flow script. */
data class StepEvent(
    val name: String,
    val commandId: String,
    val rawYaml: String,
    val sourceLine: Int? = null,
) : RunnerOutputEvent()

/**
 * The same type as StepEvent: a `when` over events can't tell a MutationProgress from a StepEvent.
 */
typealias MutationProgress = StepEvent

/**
 * A command finished; [phases] is its time split by phase (`lookupMs`, …). [optionalFailure] is set when
 * an optional command failed and the flow continued.
 */
data class CommandTimingEvent(
    val name: String,
    val commandId: String,
    val durationMs: Long?,
    val sourceText: String? = null,
    val label: String? = null,
    val attempt: Int = 1,
    val isOptional: Boolean = false,
    val optionalFailure: CheckResult.Failed? = null,
    val phases: Map<String, Long> = emptyMap(),
) : RunnerOutputEvent()

/** A command failed; [hierarchy] and [screenshot] are the files the runner left, relative to the run folder. */
data class FailedStep(
    val name: String,
    val flowId: String,
    val command: String?,
    val error: String?,
    val durationMs: Long? = null,
    val label: String? = null,
    val hierarchy: String? = null,
    val screenshot: String? = null,
) : RunnerOutputEvent()

/** A flow started on a device. */
data class FlowStartEvent(
    val identity: ScenarioSpec,
    val deviceSerial: String?,
    val startedAt: Long? = null,
) : RunnerOutputEvent()

/** A flow finished with [status]. */
data class DurationEvent(
    val name: String,
    val flowId: String,
    val status: EntryStatus,
    val deviceSerial: String?,
    val durationMs: Long?,
    val finishedAt: Long? = null,
) : RunnerOutputEvent()

data class AssertionEvent(val name: String) : RunnerOutputEvent()

data class GestureEvent(val name: String) : RunnerOutputEvent()

data class ScreenEvent(val name: String) : RunnerOutputEvent()

/** A watched UI node that matched on screen. */
data class UiNode(
    val name: String,
    val flowId: String,
    val nodeId: String,
    val testTag: String? = null,
    val text: String? = null,
    val desc: String? = null,
    val className: String? = null,
    val detail: Detail? = null,
) : RunnerOutputEvent() {
    data class Detail(val kind: String, val message: String)
}

/** A line of the runner's own log. */
data class LogEvent(val message: String) : RunnerOutputEvent()

/** Progress of the runner's retry loop; it has no narration line of its own. */
sealed class InfoEvent : RunnerOutputEvent()

/**
 * An InfoEvent, so it has no narration line; [attempt] is counted against [maxAttempts].
 */
data class ItemStartEvent(
    val flowId: String,
    val attempt: Int,
    val maxAttempts: Int,
    val deviceSerial: String?,
    val timestampMs: Long?,
) : InfoEvent()

data class ItemCompleteEvent(
    val flowId: String,
    val status: EntryStatus,
    val attempts: Int,
    val deviceSerial: String?,
    val timestampMs: Long?,
) : InfoEvent()

data class UnitOutcomeEvent(
    val flowId: String,
    val status: EntryStatus,
    val continued: Boolean,
    val deviceSerial: String?,
) : InfoEvent()

/**
 * Comes first in a run, before the session start.
 */
data class RunStartedEvent(val runKey: String) : RunnerOutputEvent()

data class SessionStartedEvent(val deviceSerial: String?) : RunnerOutputEvent()

/**
 * The last event of a run; [exitCode] is the run's outcome as the runner reports it.
 */
data class RunCompletedEvent(val exitCode: Int) : RunnerOutputEvent()

/** Receives each event of a run, with the text to show when the event has no message of its own. */
interface ActionListener {
    /**
     * Called for every event, InfoEvents included; [fallback] stands in for events without a
     * message of their own.
     */
    fun onAction(context: RunnerOutputEvent, fallback: String)
}

/** What the native runner reports a run to: wraps the [listener] it hands each event. */
class ExecutionResult(val listener: ActionListener)
