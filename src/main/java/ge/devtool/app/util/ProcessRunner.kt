package ge.devtool.app.util

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.time.Duration

/** Runs the device tools (adb, xcrun) as processes. */
object ProcessRunner {

    /** The outcome of a process: its exit code (-1 when it didn't run or timed out) and its standard output. */
    data class Result(val exitCode: Int, val stdout: String) {
        val isSuccess: Boolean get() = exitCode == 0
    }

    /** The path of the tool [name]: the `devtool.tool.<name>` setting, else [name] looked up on the PATH. */
    fun resolveCommand(name: String): String = System.getProperty("devtool.tool.$name") ?: name

    /** Runs [command] and waits up to [timeout]; a timeout or a tool that can't start is a failure. */
    fun runBlocking(command: List<String>, timeout: Duration): Result {
        val process = try {
            // Standard error is discarded, so a full error pipe can't stall the process.
            ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        } catch (e: Exception) {
            return Result(-1, "")
        }
        // Output is read on another thread while waiting; a process that fills its output pipe
        // would otherwise block until the timeout.
        val stdout = CompletableFuture.supplyAsync { process.inputStream.bufferedReader().readText() }
        if (!process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)) {
            // The process is killed and its partial output is dropped.
            process.destroyForcibly()
            return Result(-1, "")
        }
        // waitFor returned true, so exitValue is available; get() waits for the reader to reach
        // the end of the output.
        return Result(process.exitValue(), stdout.get())
    }
}
