package app.automation

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.model.DevicePlatform

/** A `runFlow` command: the flow files it runs, keyed by platform (`android`, `ios`) or `all`. */
data class RunCommand(override val arguments: Map<String, String>) : E2eCommand {
    /**
     * A fixed name, so format writes the command back as `runFlow(...)`; its keys come from the
     * parser, with a lone argument as `all`.
     */
    override val name: String get() = "runFlow"
}

/** Whether an argument key names [platform] (`android`, `ios`, in any case). */
internal fun String.matchesPlatform(platform: DevicePlatform): Boolean = equals(platform.name, ignoreCase = true)
