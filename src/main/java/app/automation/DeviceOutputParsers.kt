package app.automation

/** Reads `adb shell dumpsys window`. */
object ProcessOutputParser {
    private val FOCUS_LINE = Regex("""^\s*(mCurrentFocus|mFocusedApp)=(.*)$""", RegexOption.MULTILINE)
    private val PACKAGE = Regex("""([A-Za-z][\w]*(?:\.[\w]+)+)/""")

    /** The `mCurrentFocus` and `mFocusedApp` lines of the dump. */
    fun parse(output: String): WindowFocus {
        val lines = FOCUS_LINE.findAll(output).associate { it.groupValues[1] to it.groupValues[2] }
        return WindowFocus(lines["mCurrentFocus"], lines["mFocusedApp"])
    }

    data class WindowFocus(val currentFocus: String?, val focusedApp: String?) {
        /** The package of the focused window, else of the focused app (`com.example/.Main` → `com.example`). */
        fun focusedPackage(): String? =
            listOfNotNull(currentFocus, focusedApp).firstNotNullOfOrNull { PACKAGE.find(it)?.groupValues?.get(1) }
    }
}

/** Packages that are never the app under test: launchers and the system UI. */
object PackageNameFilter {
    fun isExcluded(packageName: String): Boolean =
        packageName == "com.android.systemui" || packageName.contains("launcher", ignoreCase = true)
}

/** Reads `launchctl list` on a simulator. */
object LaunchctlParser {
    private val APP = Regex("""^\s*(\d+)\s+\S+\s+UIKitApplication:([^\[\s]+)""", RegexOption.MULTILINE)

    /** The bundle ids of the running apps (`UIKitApplication:<id>[…]` with a pid), in listed order. */
    fun parse(output: String): List<String> = APP.findAll(output).map { it.groupValues[2] }.toList()
}

/** Processes of the system, not apps under test. */
object ProcessNameFilter {
    fun isIgnored(bundleId: String): Boolean = bundleId.startsWith("com.apple.")
}

/** Language tags (`en-US`, `pt_BR`). */
object LanguageTags {
    /** The language subtag, lower case (`en-US` → `en`); empty for no tag. */
    fun languageSubtag(tag: String?): String = tag.orEmpty().trim().split('-', '_').first().lowercase()
}
