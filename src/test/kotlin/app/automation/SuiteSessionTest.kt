/*
 * Tests suite sessions over several devices and how run settings become a run config. Scenario a
 * only launches the app, and b also taps an element that isn't there, so a suite of both returns
 * failure. Devices are reserved through ProcessFactory.Default.claim, which returns a release
 * function; claiming a serial for another key and releasing it at once shows that no run still
 * holds it.
 */
package app.automation

import ge.devtool.app.model.DevicePlatform
import java.io.File
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SuiteSessionTest {
    @TempDir lateinit var dir: File

    /**
     * The environment provider's map ends up as the config's tags.
     */
    private val runner by lazy { E2eRunner(RunnerSettings(dir), environmentProvider = { mapOf("a" to "smoke") }) }
    private val a = ScenarioSpec("a", "A", "launchApp")
    /**
     * The tap target is never on screen, so b always fails.
     */
    private val b = ScenarioSpec("b", "B", "launchApp\ntap(\"Nowhere-t-session\")")

    private fun session(key: String, serials: List<String>) = runBlocking {
        val lines = mutableListOf<String>()
        val events = mutableListOf<FlowEvent>()
        val j1 = launch(Dispatchers.Unconfined, start = CoroutineStart.UNDISPATCHED) { runner.events.collect { lines += it.text } }
        // Undispatched collectors are subscribed before the session starts emitting.
        val j2 = launch(Dispatchers.Unconfined, start = CoroutineStart.UNDISPATCHED) { runner.locale.collect { events += it } }
        val code = runner.startSession(key, listOf(a, b), 0, false, DevicePlatform.ANDROID, serials, false, 1, true, null)
        j1.cancel(); j2.cancel()
        Triple(code, lines, events)
    }

    @Test fun `a session runs each scenario on its device and frees them`() {
        val (code, lines, events) = session("suite", listOf("ts-s1", "ts-s2"))
        // A suite with one failed scenario returns 1.
        assertEquals(1, code)
        assertTrue(lines.containsAll(listOf("native flow started: A", "native flow started: B")), lines.toString())
        val done = events.filterIsInstance<FlowEvent.FlowCompleted>().associate { it.flowId to (it.status to it.deviceSerial) }
        // Each scenario ran on its own device: a on ts-s1, b on ts-s2.
        assertEquals(mapOf("a" to ("PASSED" to "ts-s1"), "b" to ("FAILED" to "ts-s2")), done)
        // Claiming both serials for another key succeeds only if the session released them.
        ProcessFactory.Default.claim("other", listOf("ts-s1", "ts-s2"))()
    }

    @Test fun `device targets and run settings reach the config`() {
        fun config(vararg serials: String, striped: Boolean = true) = runner.buildRunConfig(
            "k", listOf(a, b), RunDeviceTargets.fromSerials(serials.toList(), striped, 3),
            DevicePlatform.ANDROID, false, RetryPolicy(retryFlaky = true, previousRetries = 2), null,
        )
        // The blank serial is dropped, leaving one device with no list and no sharding.
        val one = config("x", " ")
        assertEquals("x", one.deviceSerial)
        assertEquals(emptyList<String>(), one.deviceSerials)
        assertNull(one.shardSpec)
        val two = config("x", "y", striped = false)
        assertNull(two.deviceSerial)
        assertEquals(listOf("x", "y"), two.deviceSerials)
        // Two serials without striping shard contiguously, one shard per device.
        assertEquals(ShardSpec(ShardMode.CONTIGUOUS, 2), two.shardSpec)
        val none = config("")
        // With no usable serial the third argument, 3, becomes the striped shard count.
        assertEquals(listOf(null, ShardSpec(ShardMode.STRIPED, 3)), listOf(none.deviceSerial, none.shardSpec))
        // The retry settings pass through unchanged and skip stays false.
        assertEquals(listOf(true, 2, false), listOf(none.retry.retryFlaky, none.retry.previousRetries, none.retry.skip))
        assertEquals(mapOf("a" to "smoke"), none.tags)
    }

    @Test fun `a device held by another run is refused`() {
        val release = ProcessFactory.Default.claim("holder", listOf("ts-busy"))
        try {
            // One requested device is already claimed by another run.
            val (code, lines) = session("suite2", listOf("ts-busy", "ts-free"))
            // The whole session is refused with -1 and an error naming the busy serial.
            assertEquals(-1, code)
            assertTrue(lines.any { it.startsWith("❌") && "ts-busy" in it }, lines.toString())
            // The refused session must not keep ts-free.
            ProcessFactory.Default.claim("other", listOf("ts-free"))()
        } finally {
            // Releases the holder's claim even if an assertion fails.
            release()
        }
    }
}
