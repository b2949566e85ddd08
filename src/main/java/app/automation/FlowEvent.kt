/*
 * Models the events of a flow run as a sealed hierarchy, so a `when` over FlowEvent can cover all
 * six cases without an else branch. Every event carries the run key, the flow id and a nullable
 * device serial, and statuses are kept as plain strings.
 */
package app.automation

sealed class FlowEvent {
    /**
     * FlowEventMapper takes this from its caller's argument, not from the source event.
     */
    abstract val runKey: String
    abstract val flowId: String
    abstract val deviceSerial: String?

    data class FlowStarted(
        override val runKey: String,
        override val flowId: String,
        override val deviceSerial: String?
    ) : FlowEvent()

    /**
     * FlowEventMapper fills status, device serial and duration, and leaves error and
     * screenshotPath null.
     */
    data class FlowCompleted(
        override val runKey: String,
        override val flowId: String,
        val status: String,
        override val deviceSerial: String? = null,
        val durationMs: Long? = null,
        val error: String? = null,
        val screenshotPath: String? = null
    ) : FlowEvent()

    data class ItemStarted(
        override val runKey: String,
        override val flowId: String,
        val attempt: Int,
        val maxAttempts: Int,
        override val deviceSerial: String?,
        val timestampMs: Long?
    ) : FlowEvent()

    data class ItemCompleted(
        override val runKey: String,
        override val flowId: String,
        val status: String,
        val attempts: Int,
        override val deviceSerial: String?,
        val timestampMs: Long?
    ) : FlowEvent()

    data class UnitOutcome(
        override val runKey: String,
        override val flowId: String,
        val status: String,
        val continued: Boolean,
        override val deviceSerial: String?
    ) : FlowEvent()

    /**
     * FlowEventMapper never builds this event; only runKey, flowId, watcherId and name must be
     * given.
     */
    data class WatcherHit(
        override val runKey: String,
        override val flowId: String,
        val watcherId: String,
        val name: String,
        val seen: String? = null,
        val durationMs: Long? = null,
        val failure: String? = null,
        val capped: Boolean = false,
        override val deviceSerial: String? = null,
        val timestampMs: Long? = null,
    ) : FlowEvent()
}
