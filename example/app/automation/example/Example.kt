/*
 * Runs one sign-in flow through the runner for the Android serial `emulator-5554`, printing the
 * text of each event the runner reports and then the exit code that runFlow returns.
 */
package app.automation.example

import app.automation.E2eRunner
import app.automation.FlowDefinition
import app.automation.RunnerSettings
import ge.devtool.app.model.DevicePlatform
import java.io.File
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/** Runs one flow on the stand-in device and prints what the runner reports, then the exit code. */
fun main() = runBlocking {
    val runner = E2eRunner(RunnerSettings(baseDir = File(System.getProperty("java.io.tmpdir"), "automation-example")))
    // UNDISPATCHED on Unconfined runs this block at once, up to its first suspension, so
    // collection has already begun when runFlow is called below.
    val printer = launch(Dispatchers.Unconfined, start = CoroutineStart.UNDISPATCHED) {
        runner.events.collect { println(it.text) }
    }
    val flow = FlowDefinition(
        id = "sign-in",
        name = "Sign in",
        yaml = """
            appId: com.example.shop
            ---
            launchApp
            tap("Sign in")
            inputText("password=hunter2")
            assertVisible("Welcome")
        """.trimIndent(),
    )
    val exitCode = runner.runFlow(flow, "emulator-5554", DevicePlatform.ANDROID)
    printer.cancelAndJoin()
    println("exit code: $exitCode")
}
