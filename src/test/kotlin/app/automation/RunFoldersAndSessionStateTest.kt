/*
 * Tests how a runner manages run folders under its base and how sessions hold a driver
 * configuration. Runs live under runs/<key>/<number>; cancel keeps the newest ten numbered
 * folders, reset removes a key's folder and both leave unsafe keys alone. Session tests show that
 * nested runWithSession calls with one key share a DriverConfig, closed when the outer block ends,
 * and that applyState changes the driver a run uses.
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

class RunFoldersAndSessionStateTest {
    @TempDir lateinit var dir: File

    /**
     * Lazy because the temp folder is injected after construction; reading it in an initializer
     * would hit an unset lateinit.
     */
    private val runner by lazy { E2eRunner(RunnerSettings(dir.resolve("runs"))) }

    private fun folders(path: String, vararg names: String) = names.forEach { dir.resolve("runs/$path/$it").mkdirs() }

    private fun left(path: String) = dir.resolve(path).list()!!.toSet()

    @Test fun `cancel prunes old runs, reset deletes the key, paths resolve under the base`() = runBlocking {
        // Eleven numbered runs, 100 to 110.
        folders("k", *Array(11) { "${100 + it}" })
        runner.cancel("k")
        // Cancel keeps the newest ten, so 100 is removed.
        assertEquals((101..110).map { "$it" }.toSet(), left("runs/k"))
        assertEquals(dir.resolve("runs/k/110"), runner.resolveArtifact("k/110"))
        // A named run resolves under the base, not under the key.
        assertEquals(dir.resolve("runs/r"), runner.resolveFile("k", "r"))
        assertEquals(dir.resolve("runs/k"), runner.resolveFile("k", null))
        runner.reset("k")
        assertFalse(dir.resolve("runs/k").exists())
    }

    @Test fun `only numeric run folders count, newest by number`() = runBlocking {
        // Numbered folders 5 to 15 among non-numeric names.
        folders("k", "configs", "12ab", *Array(11) { "${it + 5}" })
        // A plain file with a numeric name.
        dir.resolve("runs/k/0").writeText("")
        folders("../x", *Array(11) { "$it" })
        runner.cancel("k")
        // A key that climbs out of the base is ignored, so all eleven folders under x remain.
        runner.cancel("../x")
        // Sorting by number makes 5 the oldest; text order would put 15 before 5. Non-numeric
        // folders and the file 0 are never removed.
        assertEquals((6..15).map { "$it" }.toSet() + setOf("configs", "12ab", "0"), left("runs/k"))
        assertEquals(11, left("x").size)
    }

    @Test fun `reset leaves keys that are not identifiers`() {
        folders("-k", "1")
        folders("a.b", "1")
        // None of these keys is an identifier, so nothing is deleted, including the base itself
        // for .. and an empty key.
        listOf("-k", "a.b", "..", "../runs", "").forEach(runner::reset)
        assertEquals(setOf("-k", "a.b"), left("runs"))
    }

    @Test fun `a session holds one driver config, and a run in it uses that config`() = runBlocking {
        var outer: DriverConfig? = null
        runner.runWithSession("s") {
            outer = runner.acquireSession()
            // A nested session with the same key gets the same config.
            runner.runWithSession("s") { assertSame(outer, runner.acquireSession()) }
            assertFalse(outer!!.isClosed)
        }
        // The config closes only when the outer session ends.
        assertTrue(outer!!.isClosed)
        var failed: DriverConfig? = null
        assertThrows(IllegalStateException::class.java) {
            // An exception inside the session still closes its config and propagates.
            runBlocking { runner.runWithSession("s") { failed = runner.acquireSession(); error("boom") } }
        }
        assertTrue(failed!!.isClosed)

        val default = runner.currentState()
        val opts = DriverConfig.DriverOptions(androidMode = AndroidDriverMode.IN_APP_SDK)
        val selection = DriverSelection(DriverConfig(opts), opts)
        val lines = mutableListOf<String>()
        // Collects output lines so the IN_APP_SDK failure below can be checked.
        val job = launch(Dispatchers.Unconfined, start = CoroutineStart.UNDISPATCHED) { runner.events.collect { lines += it.text } }
        try {
            runner.applyState(selection)
            assertSame(selection, runner.currentState())
            val flow = FlowDefinition("sdk", "Sdk", "launchApp")
            // With the in-app SDK driver and nothing serving it, the flow fails with -1.
            assertEquals(-1, runner.runWithSession("sdk") { runner.runWithSession("sdk") {}; runner.runFlow(flow, "ts-sdk", DevicePlatform.ANDROID) })
            assertTrue(lines.any { it.startsWith("❌") && "automation server" in it }, lines.toString())
            runner.applyState(default)
            // Back on the default driver the same flow passes.
            assertEquals(0, runner.runWithSession("sdk") { runner.runFlow(flow, "ts-sdk", DevicePlatform.ANDROID) })
        } finally {
            // Restores the default even if an assertion fails, since the state is shared.
            runner.applyState(default)
            job.cancel()
        }
    }

    @Test fun `driver labels tag a disabled fallback of the in-app SDK only`() {
        val off = " · auto fallback off"
        // Only the in-app SDK mode with fallback disabled gets the suffix.
        assertTrue(DriverLabels.describeAndroidDriver(AndroidDriverMode.IN_APP_SDK, false).endsWith(off))
        assertFalse(DriverLabels.describeAndroidDriver(AndroidDriverMode.IN_APP_SDK, true).endsWith(off))
        assertFalse(DriverLabels.describeAndroidDriver(AndroidDriverMode.UIAUTOMATOR_SHELL, false).endsWith(off))
        assertTrue(DriverLabels.describeIosDriver(IosDriverMode.IN_APP_SDK, false).endsWith(off))
        assertFalse(DriverLabels.describeIosDriver(IosDriverMode.XCUITEST_RUNNER, false).endsWith(off))
    }
}
