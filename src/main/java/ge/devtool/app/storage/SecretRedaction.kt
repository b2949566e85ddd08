package ge.devtool.app.storage

/** Masks secret values (passwords, tokens, keys) in text before it is shown or stored. */
object SecretRedaction {
    private const val MASK = "***"

    /** `password=…`, `token: …`, `"apiKey": "…"` and the like. */
    private val KEYED = Regex(
        """(?i)((?:password|passwd|pwd|secret|token|api[_-]?key|access[_-]?key|private[_-]?key|auth)"?\s*[=:]\s*"?)([^\s",;&})]+)""",
    )
    private val BEARER = Regex("""(?i)(bearer\s+)[^\s"]+""")

    /**
     * `token: abc` becomes `token: ***`; a value ends at whitespace, a quote, `,`, `;`, `&`, `}`
     * or `)`.
     */
    fun redact(text: String): String = text
        .replace(KEYED) { it.groupValues[1] + MASK }
        .replace(BEARER) { it.groupValues[1] + MASK }
}
