/*
 * Tests reading device state (app language, per-app locales and the foreground app) against a
 * stubbed device. The answer helper writes the text the stub returns for a given serial and shell
 * command, or deletes it so the command gives no output. Tests change these answers between
 * assertions to show which source each lookup falls through to, and withMode switches the selected
 * Android driver for a block and then restores the default. The last test checks the parsers on
 * raw command output directly.
 */
package app.automation

import app.automation.AppLanguageDetector.Detection
import app.automation.AppLanguageDetector.LocaleSource.*
import app.automation.TranslationBundle.Entry
import app.automation.TranslationBundle.Tag
import ge.devtool.app.model.DevicePlatform.ANDROID
import ge.devtool.app.model.DevicePlatform.IOS
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.io.File

class DeviceStateTest {
    /**
     * The stub looks up a reply in a file named by serial and command under
     * DEVTOOL_STUB_DEVICE_DIR; a null output deletes that file.
     */
    private fun answer(serial: String, command: String, output: String?) {
        val file = File(System.getenv("DEVTOOL_STUB_DEVICE_DIR"), "$serial/$command").apply { parentFile.mkdirs() }
        if (output == null) file.delete() else file.writeText(output)
    }

    private fun withMode(mode: AndroidDriverMode, block: () -> Unit) {
        // Registers a driver selection globally, so it must be undone after the block.
        fun hold(o: DriverConfig.DriverOptions) = DriverSelectionRegistry.select(DriverSelection(DriverConfig(o), o))
        hold(DriverConfig.DriverOptions(androidMode = mode))
        // The default options are restored in finally so a failed assertion doesn't leave the
        // global mode changed for later tests.
        try { block() } finally { hold(DriverConfig.DriverOptions()) }
    }

    @Test
    fun `app language picks each entry's language`() {
        val s = "tdev-lang"
        // The per-app list puts fr-FR first, while the in-app SDK broadcast below answers de.
        answer(s, "cmd locale get-app-locales com.shop", "Locales for com.shop for user 0 are [fr-FR,de]\n")
        answer(s, "am broadcast -a ge.devtool.sdk.GET_LOCALE -p com.shop", "Broadcast completed: result=-1, data=\"de\"\n")
        // title has en, fr and de translations; menu has only en, which is also its default.
        val bundle = TranslationBundle(listOf(Entry("title", listOf(Tag("en"), Tag("fr"), Tag("de")), "en"), Entry("menu", listOf(Tag("en")), "en")))
        fun match(b: TranslationBundle) =
            TranslationLocaleMatcher.matchLanguages(b, s, ANDROID, "com.shop", InAppLocaleQuery.localeProvider(s, ANDROID, "com.shop"))!!
        val fr = match(bundle)
        // fr-FR picks the fr tag for title, while menu, having no French, keeps its default en.
        assertEquals(listOf("fr", "en"), fr.entries.map { it.activeLanguage })
        // Matching a bundle that is already matched gives back the same instance.
        assertSame(fr, match(fr))
        // In IN_APP_SDK mode the SDK's de answer replaces the per-app fr-FR.
        withMode(AndroidDriverMode.IN_APP_SDK) { assertEquals(listOf("de", "en"), match(bundle).entries.map { it.activeLanguage }) }
        // On a serial with no stubbed answers and no provider value, the bundle comes back
        // unchanged.
        assertSame(bundle, TranslationLocaleMatcher.matchLanguages(bundle, "tdev-none", ANDROID, "com.shop") { null })
    }

    @Test
    fun `foreground app is read from the device`() {
        // The focused window names com.shop/com.shop.Main; the package is the part before the
        // slash.
        answer("tdev-fg", "dumpsys window", "  mCurrentFocus=Window{1a2b u0 com.shop/com.shop.Main}\n  mFocusedApp=ActivityRecord{3c u0 com.shop/.Main t7}\n")
        // com.apple.Preferences is listed before com.shop, yet the lookup below must return
        // com.shop.
        answer("tdev-fg", "launchctl list", "PID\tStatus\tLabel\n101\t0\tUIKitApplication:com.apple.Preferences[0x2]\n202\t0\tUIKitApplication:com.shop[0x3][rb-legacy]\n")
        assertEquals("com.shop", ForegroundAppDetector.detectForegroundApp("tdev-fg", ANDROID))
        assertEquals("com.shop", ForegroundAppDetector.detectForegroundApp("tdev-fg", IOS))
        // A serial with no stubbed output gives null on both platforms.
        assertNull(ForegroundAppDetector.detectForegroundApp("tdev-none", ANDROID))
        assertNull(ForegroundAppDetector.detectForegroundApp("tdev-none", IOS))
        // With the launcher focused, no app is reported.
        answer("tdev-fg", "dumpsys window", "  mCurrentFocus=Window{1 u0 com.google.android.apps.nexuslauncher/.Launcher}\n")
        assertNull(ForegroundAppDetector.detectForegroundApp("tdev-fg", ANDROID))
    }

    @Test
    fun `detect takes the first source that gives a value`() {
        val s = "tdev-src"
        // The o lambda plays the in-app SDK's answer; by default it gives nothing.
        fun d(p: ge.devtool.app.model.DevicePlatform, app: String? = "com.shop", o: () -> String? = { null }) = AppLanguageDetector.detect(s, p, app, o)
        // Starting point: empty per-app list, blank persist.sys.locale, pt-BR product locale and a
        // two-entry system list.
        answer(s, "cmd locale get-app-locales com.shop", "Locales for com.shop for user 0 are []\n")
        answer(s, "getprop persist.sys.locale", "\n")
        answer(s, "getprop ro.product.locale", "pt-BR\n")
        answer(s, "settings get system system_locales", "ja-JP,en-US\n")
        answer(s, "defaults read com.shop AppleLanguages", "(\n    \"it-IT\"\n)\n")
        answer(s, "defaults read -g AppleLanguages", "(\n    \"nl-NL\"\n)\n")
        // The SDK value is trimmed, so " es " gives es.
        assertEquals(Detection("es", IN_APP_SDK), d(ANDROID) { " es " })
        // An SDK that throws counts as no value, so the product locale pt-BR is used.
        assertEquals(Detection("pt-BR", ANDROID_SYSTEM_LOCALE), d(ANDROID) { error("no SDK") })
        answer(s, "getprop ro.product.locale", null)
        // With the product locale gone and the SDK blank, the first system locale ja-JP is taken.
        assertEquals(Detection("ja-JP", ANDROID_SYSTEM_LOCALE), d(ANDROID) { " " })
        // The literal text null counts as no value, so every Android source is now empty.
        answer(s, "settings get system system_locales", "null\n")
        assertNull(d(ANDROID))
        // A non-blank persist.sys.locale is picked up again.
        answer(s, "getprop persist.sys.locale", "en-GB\n")
        assertEquals(Detection("en-GB", ANDROID_SYSTEM_LOCALE), d(ANDROID))
        answer(s, "cmd locale get-app-locales com.shop", "Locales for com.shop for user 0 are [fr]\n")
        // A non-empty per-app list wins over the en-GB system value.
        assertEquals(Detection("fr", ANDROID_PER_APP_LOCALE), d(ANDROID))
        // On iOS the app's own AppleLanguages list is read first.
        assertEquals(Detection("it-IT", IOS_PER_APP_LANGUAGE), d(IOS))
        // With no app id, only the global AppleLanguages list is left.
        assertEquals(Detection("nl-NL", IOS_GLOBAL_LANGUAGE), d(IOS, null))
        // A null serial gives null even though every stubbed answer is still present.
        assertNull(AppLanguageDetector.detect(null, IOS, "com.shop") { null })
    }

    @Test
    fun `device output parsing rules`() {
        assertEquals("en-US", AppLanguageDetector.parseAppLocales("Locales for com.a for user 0 are [en-US, fr]"))
        // The bracket after "are" is read, not the first bracket in the line, and quotes are
        // stripped.
        assertEquals("fr", AppLanguageDetector.parseAppLocales("Locales for [x] are [\"fr\"]"))
        // An empty or whitespace-only list, like output with no list at all, gives null.
        assertNull(AppLanguageDetector.parseAppLocales("Locales for com.a for user 0 are [ ]"))
        assertNull(AppLanguageDetector.parseAppLocales("Unknown package name: com.a"))
        assertEquals("en-US", AppLanguageDetector.parseFirstQuoted("(\n    \"en-US\",\n    \"en\"\n)"))
        assertNull(AppLanguageDetector.parseFirstQuoted("(\n)"))
        // The current focus is StatusBar, which has no package, so the focused app record supplies
        // com.shop.
        val focus = "  mCurrentFocus=Window{5 u0 StatusBar}\n  mFocusedApp=ActivityRecord{1 u0 com.shop/.Main t2}\n"
        assertEquals("com.shop", ProcessOutputParser.parse(focus).focusedPackage())
        assertNull(ProcessOutputParser.parse("mCurrentFocus=null\n").focusedPackage())
        assertTrue(PackageNameFilter.isExcluded("com.android.systemui"))
        assertFalse(PackageNameFilter.isExcluded("com.shop"))
        // Only UIKitApplication entries with a numeric PID count: com.idle has "-" and backboardd
        // isn't an app entry.
        val list = "-\t0\tUIKitApplication:com.idle[0x1]\n303\t0\tcom.apple.backboardd\n202\t0\tUIKitApplication:com.shop[0x3]\n"
        assertEquals(listOf("com.shop"), LaunchctlParser.parse(list))
    }
}
