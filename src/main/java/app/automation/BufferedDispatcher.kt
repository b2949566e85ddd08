package app.automation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Buffers output lines, transforms them, and hands each line to a [handler].
 *
 * Submitted lines go into an unbounded channel that a single coroutine drains
 * in order, so [submit] never suspends. Once the channel is closed, a submitted
 * line is handed to the handler in its own coroutine instead.
 *
 * [closeAndJoin] closes the channel and waits until all buffered lines have
 * been handled.
 */
class BufferedDispatcher(
    private val scope: CoroutineScope,
    private val transform: (RunnerOutputLine) -> RunnerOutputLine,
    private val handler: suspend (RunnerOutputLine) -> Unit,
) {
    /**
     * Unlimited capacity means trySend fails only once the channel is closed.
     */
    private val channel = Channel<RunnerOutputLine>(Channel.UNLIMITED)
    private val job = scope.launch {
        for (line in channel) {
            handler(line)
        }
    }

    fun submit(line: RunnerOutputLine) {
        val out = transform(line)
        val result = channel.trySend(out)
        // After close, the line skips the buffer and runs concurrently, so its order is not kept
        // and closeAndJoin does not wait for it.
        if (result.isClosed) {
            scope.launch { handler(out) }
        }
    }

    suspend fun closeAndJoin() {
        channel.close()
        job.join()
    }

    /**
     * Lines already buffered are still handled; this just does not wait.
     */
    fun close() {
        channel.close()
    }
}
