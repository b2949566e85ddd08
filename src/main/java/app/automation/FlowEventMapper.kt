/*
 * Turns runner output events into FlowEvent values under one run key, copying fields across and
 * storing each status as its name string. UiNode inputs are handed to StepFactory.toStep, and any
 * other input gives null, so callers must skip nulls.
 */
package app.automation

object FlowEventMapper {
    /**
     * FlowStartEvent takes its flow id from identity.id, while every other mapped type uses its
     * own flowId field; a DurationEvent, for example, keeps its durationMs and gets no error.
     */
    fun toEvent(runContext: RunnerOutputEvent, runKey: String): FlowEvent? = when (runContext) {
        is FlowStartEvent -> FlowEvent.FlowStarted(runKey, runContext.identity.id, runContext.deviceSerial)
        is DurationEvent -> FlowEvent.FlowCompleted(
            runKey,
            runContext.flowId,
            runContext.status.name,
            runContext.deviceSerial,
            runContext.durationMs,
        )
        is ItemStartEvent -> FlowEvent.ItemStarted(
            runKey,
            runContext.flowId,
            runContext.attempt,
            runContext.maxAttempts,
            runContext.deviceSerial,
            runContext.timestampMs,
        )
        is ItemCompleteEvent -> FlowEvent.ItemCompleted(
            runKey,
            runContext.flowId,
            runContext.status.name,
            runContext.attempts,
            runContext.deviceSerial,
            runContext.timestampMs,
        )
        is UnitOutcomeEvent -> FlowEvent.UnitOutcome(
            runKey,
            runContext.flowId,
            runContext.status.name,
            runContext.continued,
            runContext.deviceSerial,
        )
        is UiNode -> StepFactory.toStep(runContext, runKey)
        else -> null
    }
}
