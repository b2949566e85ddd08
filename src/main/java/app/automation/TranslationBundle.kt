package app.automation

/** The translation keys found in an app, each with its languages and the one shown. */
data class TranslationBundle(val entries: List<Entry>) {
    fun withEntries(entries: List<Entry>): TranslationBundle = copy(entries = entries)

    /** One key; each of its [tags] is a language it has, [activeLanguage] the one shown. */
    data class Entry(val key: String, val tags: List<Tag>, val activeLanguage: String?) {
        /** The language whose tag matches [appLang]'s subtag, else the active one. */
        fun resolve(appLang: String?): String? {
            // `pt_BR` gives `pt`. Tags are compared trimmed and in any case, so a tag " PT "
            // matches and is returned as "PT".
            val subtag = LanguageTags.languageSubtag(appLang)
            // With no app language, the active language is used as is.
            if (subtag.isEmpty()) return activeLanguage
            return tags.firstOrNull { it.text.trim().equals(subtag, ignoreCase = true) }?.text?.trim() ?: activeLanguage
        }
    }

    data class Tag(val text: String)
}
