package app.automation

/**
 * Handles each action the engine reports:
 *
 *  1. [source] describes the action; every narration line it returns is sent to [sink].
 *  2. [FlowEventMapper] maps the action to a [FlowEvent] for the run [key], and [mapper]
 *     enriches it with the action's [RunnerOutputEvent].
 *  3. When an event results, it is handed to [onResult].
 *
 * @param key the owning run's registry key, used when mapping events.
 * @param source builds the narration lines for an action.
 * @param mapper enriches the mapped event.
 * @param sink the console/dispatcher the narration is sent to.
 * @param onResult receives the enriched event, when there is one.
 */
internal class ActionRunner(
  private val key: String,
  private val source: RunReporter,
  private val mapper: FailureEnricher,
  private val sink: BufferedDispatcher,
  private val onResult: (FlowEvent) -> Unit,
) : ActionListener {
  /**
   * Narration is submitted before mapping, so the console gets the lines even when no event
   * results.
   */
  override fun onAction(context: RunnerOutputEvent, fallback: String) {
    // Send the action's narration lines to the console.
    source.describe(context, fallback).forEach { sink.submit(it) }

    // Map the action, then enrich the event with the context.
    val event = mapper.enrich(context, FlowEventMapper.toEvent(context, key))

    // onResult runs only when the enricher returns an event; a null result is dropped without
    // notice.
    event?.let { onResult(it) }
  }

  /** The [ExecutionResult] the runner registers. Delegates each action to this runner. */
  fun toCallback(): ExecutionResult = ExecutionResult(this)
}
