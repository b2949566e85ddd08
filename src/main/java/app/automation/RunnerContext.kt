package app.automation

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Coroutine context element carrying the current runner handle.
 */
class RunnerContext(val runner: DriverConfig) : AbstractCoroutineContextElement(Key) {
    /**
     * Lets callers fetch the handle with coroutineContext[RunnerContext].
     */
    companion object Key : CoroutineContext.Key<RunnerContext>
}
