/*
 * Maps raw tool error text to a short fix hint by trying an ordered list of regex rules against
 * it. The first rule whose pattern is found anywhere in the text wins, and its handler builds the
 * hint from that match. hintFor returns only the hint, or null. explain adds the first line of the
 * text that the rule matched, cut to 240 characters, and returns the text unchanged when no rule
 * matches. Nothing is stored between calls.
 */
package app.automation

/**
 * Turns raw, first-time-user-hostile error text (adb/xcodebuild/xcrun dumps) into a plain
 * "what went wrong + how to fix it". Pure string matching.
 */
internal object DeviceErrorHints {

    /**
     * Pairs a pattern with the function that turns its match into the hint text; only the runtime
     * and app-launch handlers read capture groups, and the others ignore the match.
     */
    private class Rule(val pattern: Regex, val handler: (MatchResult) -> String)

    /**
     * Order matters because findRule stops at the first hit. For example, the runtime rule and the
     * app-launch rule come before the broad case-insensitive "is not installed on|No such app"
     * rule, so a text matching both gets the more specific hint.
     */
    private val rules = listOf(
        Rule(Regex("""Cannot run program "adb"|adb: (command )?not found""")) { adbMissingHint(it) },
        Rule(
            Regex(
                """unable to find utility "(simctl|devicectl|xcodebuild)"""" +
                    """|Cannot run program "xcrun"""" +
                    """|active developer directory .* is a command line tools instance""",
            ),
        ) { xcodeToolsHint(it) },
        Rule(Regex("""(iOS|iPhoneOS|iOS Simulator) ([0-9.]+) is not installed""")) { iosRuntimeMissingHint(it) },
        Rule(Regex("""No connected Android devices found""")) { androidDeviceMissingHint(it) },
        Rule(Regex("""No booted iOS simulators found""")) { simulatorMissingHint(it) },
        Rule(Regex("""App '([^']+)' did not reach foreground""")) { appLaunchFailedHint(it) },
        Rule(
            Regex(
                """FBSOpenApplicationServiceErrorDomain|is not installed on|No such app|returned nil for (bundle|app)""",
                RegexOption.IGNORE_CASE,
            ),
        ) { appNotInstalledHint(it) },
        Rule(Regex("""CoreDevice tunnel .* is not connected""")) { iphoneUnreachableHint(it) },
        Rule(Regex("""did not become ready|before the iOS driver became ready""")) { testRunnerHint(it) },
        Rule(Regex("""In-app SDK did not respond|iOS driver request failed: Connection refused""")) { automationServerHint(it) },
    )

    /**
     * Uses find rather than matches, so a pattern may sit anywhere inside a long multi-line dump;
     * returns the rule together with its match so handlers can read groups.
     */
    private fun findRule(error: String): Pair<Rule, MatchResult>? {
        for (rule in rules) {
            val match = rule.pattern.find(error) ?: continue
            return rule to match
        }
        return null
    }

    /** A one-line hint for [error], or null when nothing recognizable is in it. */
    fun hintFor(error: String?): String? {
        // Null, empty or whitespace-only input yields null before any regex runs.
        if (error.isNullOrBlank()) return null
        val (rule, match) = findRule(error) ?: return null
        return rule.handler(match)
    }

    /** The friendly line(s) for a failure message: hint + the most relevant original line. */
    fun explain(error: String?): String {
        // A null or blank error becomes "unknown error", which no rule matches, so it comes back
        // as is.
        val text = error?.trim().orEmpty().ifEmpty { "unknown error" }
        val (rule, match) = findRule(text) ?: return text
        val hint = rule.handler(match)
        // None of the patterns can span a newline, because `.` does not cross one by default, so
        // the line containing the match is always found here.
        val detail = firstRelevantLine(text, rule.pattern)
        // Output shape: "hint\n   Details: line". RunReporter.failureMessage relies on the hint
        // being everything before the first newline.
        return "$hint\n   Details: $detail"
    }

    /**
     * Blank lines are dropped and the others trimmed; with no pattern, or no line matching it, the
     * first non-blank line is used, and text with no such line gives "".
     */
    fun firstRelevantLine(error: String, pattern: Regex?): String {
        val lines = error.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val line = pattern?.let { p -> lines.firstOrNull { p.containsMatchIn(it) } }
            ?: lines.firstOrNull()
            ?: ""
        // A 300-character line comes back as its first 240 characters plus "…"; lines of 240 or
        // fewer are untouched.
        return if (line.length > 240) line.take(240) + "…" else line
    }

    private fun adbMissingHint(m: MatchResult) =
        "Can't find adb, the Android command-line tool. " +
            "Install Android platform-tools (Android Studio › SDK Manager, " +
            "or `brew install android-platform-tools`), then restart Dev Scenario. " +
            "Settings › Devices › Setup shows the adb it found."

    private fun xcodeToolsHint(m: MatchResult) =
        "iOS needs the full Xcode app, not just the command-line tools. " +
            "Install Xcode from the App Store, then run " +
            "`sudo xcode-select -s /Applications/Xcode.app`."

    /**
     * Group 2 is the version: "iOS Simulator 17.2 is not installed" gives "Xcode is missing the
     * iOS 17.2 platform."
     */
    private fun iosRuntimeMissingHint(m: MatchResult) =
        "Xcode is missing the iOS ${m.groupValues[2]} platform. " +
            "Install it in Xcode › Settings › Components, then run again."

    private fun androidDeviceMissingHint(m: MatchResult) =
        "No Android device is connected and ready. " +
            "Connect a phone with USB debugging on (and tap Allow on its USB debugging prompt) " +
            "or start an emulator, then pick it in the device menu."

    private fun simulatorMissingHint(m: MatchResult) =
        "No iOS simulator is running. Boot one (Xcode › Open Developer Tool › Simulator), " +
            "then pick it in the device menu."

    /**
     * Group 1 is the quoted id, so "App 'com.x' did not reach foreground" names com.x in the hint.
     */
    private fun appLaunchFailedHint(m: MatchResult) =
        "The app ${m.groupValues[1]} didn't open. Is it installed on this device? " +
            "Check the appId in launchApp."

    private fun appNotInstalledHint(m: MatchResult) =
        "The app isn't installed on this simulator or device, or the bundle id in launchApp is wrong."

    private fun iphoneUnreachableHint(m: MatchResult) =
        "Can't reach the iPhone. Keep it unlocked and connected by USB, and tap Trust on it if asked."

    private fun testRunnerHint(m: MatchResult) =
        "The iOS test runner didn't start. Make sure the simulator or iPhone is booted and " +
            "unlocked, then run again."

    private fun automationServerHint(m: MatchResult) =
        "The app's automation server didn't answer. With the in-app SDK driver, check the app " +
            "links the Dev Scenario SDK and is running (or switch to UIAutomator / XCUITest runner " +
            "in Settings › Driver)."
}
