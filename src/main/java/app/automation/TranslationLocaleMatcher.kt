/*
 * Recomputes each translation entry's active language from the language detected on the device,
 * logs whether that language's subtag matched one of the entry's tags, and returns a rebuilt
 * bundle only when some entry's active language actually changed.
 */
package app.automation

import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.storage.AppLogger

/**
 * Matches each discovered translation key's active language to the app's language,
 * read live from the connected device. Only the active language of each entry is overwritten; the discovered
 * languages and key list are untouched.
 */
object TranslationLocaleMatcher {

    fun matchLanguages(
        bundle: TranslationBundle?,
        serial: String?,
        platform: DevicePlatform,
        appId: String?,
        readOverride: () -> String?,
    ): TranslationBundle? {
        // A null bundle returns null before any device detection runs.
        val b = bundle ?: return null
        val detected = AppLanguageDetector.detect(serial, platform, appId, readOverride)
        val appLang = detected?.locale
        val appLangSubtag = LanguageTags.languageSubtag(appLang)
        val source = detected?.source?.label

        var changed = false
        val updatedEntries = b.entries.map { entry ->
            val next = entry.resolve(appLang)
            // codeMatched only chooses which log line is written; the new active language always
            // comes from entry.resolve, matched or not.
            val codeMatched = appLangSubtag.isNotEmpty() &&
                entry.tags.any { it.text.trim().equals(appLangSubtag, ignoreCase = true) }
            when {
                codeMatched && next != entry.activeLanguage ->
                    AppLogger.i("Translations", "app-language [${entry.key}]: $source '$appLang' (subtag '$appLangSubtag') → active language '$next'.")
                codeMatched ->
                    AppLogger.i("Translations", "app-language [${entry.key}]: $source '$appLang' matched active language '$next' (already selected).")
                else ->
                    AppLogger.i("Translations", "fallback [${entry.key}]: ${if (detected == null) "no match → manual override" else "$source '$appLang' subtag '$appLangSubtag' matched no language code → manual override"} → '$next'.")
            }
            // Unchanged entries keep the same instance, so when none differ, changed stays false
            // and the original bundle is returned without rebuilding.
            if (next == entry.activeLanguage) entry else {
                changed = true
                entry.copy(activeLanguage = next)
            }
        }
        return if (changed) b.withEntries(updatedEntries) else b
    }
}
