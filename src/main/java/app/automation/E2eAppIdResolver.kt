package app.automation

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.model.DevicePlatform

/**
 * Helpers for reading the target app id from E2E flow metadata and rewriting a single script
 * for the selected device's platform.
 */
object E2eAppIdResolver {

    /**
     * Rewrite a script so that each [RunCommand] keeps only the arguments keyed `all` or matching
     * [platform]; a command left with no arguments is filtered out.
     */
    fun filterForPlatform(script: String, platform: DevicePlatform): String {
        // filterCommand returns null for a RunCommand left with no arguments. Other commands come
        // back unchanged.
        return E2eScriptParser.mapCommands(script, filterCommand = { filterCommand(platform, it) })
    }

    /** The first `appId`, `androidAppId` or `iOSAppId` value, in that order, for any platform. */
    fun findAnyAppId(script: String): String? = findAppIdIn(script, androidOrderKeys)

    /** The first app id in [preferredKeys] order for [platform]: shared `appId`, this platform's key, then the other platform's key. */
    fun findAppIdByPlatform(script: String, platform: DevicePlatform): String? = findAppIdIn(script, preferredKeys(platform))

    /**
     * Resolve the app id for [platform]. Returns the FIRST non-null candidate in the platform's
     * preference order across the searched metadata.
     */
    fun resolveAppId(script: String, platform: DevicePlatform): String? {
        // First pass: metadata limited to this platform's keys.
        var appIdKeys = E2eScriptParser.parseMetadata(script, descend = true, contextBranchKeys = lookupKeys(platform))
        // Fallback pass: metadata without the key list.
        if (appIdKeys.isEmpty()) {
            // Second pass runs only when the key-limited pass found nothing. It then reads
            // whatever metadata the parser returns without that list.
            appIdKeys = E2eScriptParser.parseMetadata(script, descend = true)
        }
        // Preference order: shared `appId`, this platform's key, the other platform's key.
        for (key in preferredKeys(platform)) {
            // The first key present wins. On IOS with both `appId` and `iOSAppId` set, `appId` is
            // returned.
            appIdKeys[key]?.let { return it }
        }
        return null
    }

    /** Preferred `appId` keys for [platform] (shared `appId` first, then this platform's key, then the other's). */
    private fun preferredKeys(platform: DevicePlatform): List<String> =
        if (platform == DevicePlatform.IOS) iosOrderKeys else androidOrderKeys

    /** The app-id keys to look up for [platform]: shared `appId` and this platform's key. */
    private fun lookupKeys(platform: DevicePlatform): List<String> =
        listOf("appId") + if (platform == DevicePlatform.IOS) iosAppIdKeys else androidAppIdKeys

    /**
     * Whether the script can be launched on [platform]: it either declares no app id at all or
     * declares the shared `appId` or this platform's key (`androidAppId`/`iOSAppId`).
     */
    fun hasAppId(script: String, platform: DevicePlatform): Boolean {
        // A script that declares no app id at all counts as launchable on every platform.
        if (findAnyAppId(script) == null) return true
        return findAppIdIn(script, lookupKeys(platform)) != null
    }

    private val androidAppIdKeys = listOf("androidAppId")
    private val iosAppIdKeys = listOf("iOSAppId")
    /**
     * Shared `appId` always comes first. For IOS the order is `appId`, `iOSAppId`, `androidAppId`.
     */
    private val androidOrderKeys = listOf("appId") + androidAppIdKeys + iosAppIdKeys
    private val iosOrderKeys = listOf("appId") + iosAppIdKeys + androidAppIdKeys

    /** First non-null value among [keys] in the metadata of [script], else null. */
    private fun findAppIdIn(script: String, keys: List<String>): String? {
        val metadata = E2eScriptParser.parseMetadata(script)
        return keys.firstNotNullOfOrNull { metadata[it] }
    }

    /** The command body from [startLine] onward. From a later line, the segments before it are prepended, and the body is normalized unless its first line starts with `launchApp`. */
    fun commandsFrom(script: String, startLine: Int): String {
        val rawLines = script.lines()
        // A startLine at or past the end gives an empty body instead of letting subList throw.
        val selected = if (startLine < rawLines.size) rawLines.subList(startLine, rawLines.size) else emptyList()
        val firstSelectedLine = selected.firstOrNull()?.trim().orEmpty()
        // Checked on the first selected line before joining. It decides below whether the tail is
        // normalized or kept as written.
        val preserveLeadingRunFlow = firstSelectedLine.startsWith("launchApp")
        val raw = selected.joinToString("\n")
        if (startLine == 0) return raw

        val prefix = E2eScriptParser.prefixSegments(script, startLine = startLine).joinToString("") { it.text + "\n" }
        val tail = if (preserveLeadingRunFlow) raw else ScriptNormalizer.normalize(raw)
        return prefix + tail
    }

    /**
     * Prepend [setup], prepared by [E2eScriptParser], before [script]'s body (leading whitespace trimmed),
     * separated by a newline.
     */
    fun prependSetup(script: String, setup: String): String =
        E2eScriptParser.prepareSetup(setup) + "\n" + script.trimStart()

    /**
     * Prepend a `stopApp` command to [script] so the run's first step stops the app under test.
     */
    fun withStopApp(script: String): String {
        // A blank or whitespace-only body gives just `stopApp`. Otherwise the script follows
        // unchanged, leading whitespace included.
        if (script.trimStart().isEmpty()){
            // If the body is empty, just return a script with only stopApp
            return "stopApp\n"
        }
        return "stopApp\n$script"
    }

    private fun filterCommand(platform: DevicePlatform, command: E2eCommand): E2eCommand? {
        if (command !is RunCommand) return command
        val arguments = command.arguments
        // Keys other than `all` survive only if they match this platform.
        val filtered = arguments.filterKeys { key -> key == "all" || key.matchesPlatform(platform) }
        return when {
            // Nothing was removed, so the same command instance is returned and no copy is made.
            filtered.size == arguments.size -> command
            filtered.isEmpty() -> null
            else -> command.copy(arguments = filtered)
        }
    }
}
