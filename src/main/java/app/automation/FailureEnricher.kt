package app.automation

import java.io.File

/**
 * Enriches a [FlowEvent] emitted by a flow engine with the per-run error and screenshot path
 * recorded from failed steps.
 */
class FailureEnricher(private val baseDir: File?) {

    /** Recorded failure of a run: its error message and screenshot path. */
    private data class Failure(val error: String, val screenshotPath: String?)
    /**
     * Keyed by flowId. A later failed step of the same run overwrites the earlier record, so the
     * last failure wins.
     */
    private val failures = HashMap<String, Failure>()

    /**
     * Record `[context]` as a failure if it is a [FailedStep], then pass [result] through unchanged,
     * unless it is a [FlowEvent.FlowCompleted] with status `FAILED` for a run that recorded a step failure
     * — in which case it returns a copy enriched with the captured error and screenshot path.
     */
    fun enrich(context: RunnerOutputEvent, result: FlowEvent?): FlowEvent? {
        (context as? FailedStep)?.let { recordFailure(it) }
        if (result !is FlowEvent.FlowCompleted) return result

        /**
         * The record is removed on every completion, even a non-FAILED one, so it cannot attach to
         * a later run with the same id.
         */
        val failure = failures.remove(result.flowId) ?: return result
        if (!"FAILED".equals(result.status, ignoreCase = true)) return result
        return result.copy(error = failure.error, screenshotPath = failure.screenshotPath)
    }

    private fun recordFailure(step: FailedStep) {
        val detail = DeviceErrorHints.explain(step.error)
        val msg = step.label?.let { "$it: $detail" } ?: detail
        // A screenshot path is resolved against baseDir when one is set. Without a baseDir the
        // path is kept as reported.
        val path = step.screenshot?.let { baseDir?.resolve(it)?.absolutePath ?: it }
        failures[step.flowId] = Failure(msg, path)
    }
}
