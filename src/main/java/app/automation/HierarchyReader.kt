/*
 * Turns a saved UI hierarchy dump into short display lines by pulling text, id and description
 * attribute values out with regexes, unescaping them and dropping blanks and duplicates. When a
 * target text is given, it first looks for a screen text that matches it only after normalization
 * and prints both strings' code points. The listing stops at 30 entries. Separately,
 * parseActionArg pulls the first quoted argument out of a step string.
 */
package app.automation

import java.io.File
import java.text.Normalizer

/**
 * Summarizes a saved UI hierarchy dump.
 */
object HierarchyReader {

    /**
     * Read the XML at [hierarchyPath] (relative to [projectDir] or absolute) and return a compact list of visible elements: texts, resource-ids, content-descs.
     */
    fun describeScreen(
        projectDir: File,
        hierarchyPath: String,
        targetedText: String?
    ): List<String> {
        // An absolute path is used as is; any other path is resolved against projectDir.
        val file = if (File(hierarchyPath).isAbsolute) File(hierarchyPath) else projectDir.resolve(hierarchyPath)
        // Any read failure returns one placeholder line instead of throwing.
        val xml = runCatching { file.readText() }.getOrNull() ?: return listOf("   [hierarchy unavailable at $hierarchyPath]")

        // Attribute values are XML-escaped inside quotes: `"` -> `&quot;`, etc.
        val texts = TEXT_PATTERN.extractAll(xml)
        val ids = ID_PATTERN.extractAll(xml).filter { !it.startsWith("com.android.systemui") }
        val descs = DESC_PATTERN.extractAll(xml)

        // The prefixes keep the three kinds apart, so the same value seen as a text and as an id
        // stays twice. Order is texts, then ids, then descs.
        val combined = (texts.map { "\"$it\"" } + ids.map { "id=$it" } + descs.map { "desc=\"$it\"" })
            .distinct()
        if (combined.isEmpty()) return listOf("   [no visible texts/ids found in hierarchy]")

        val out = mutableListOf<String>()
        if (targetedText != null) {
            // Microscopic-diff check: is there an on-screen text that normalizes identical to the target?
            val near = texts.firstOrNull { normalize(it) == normalize(targetedText) && it != targetedText }
            if (near != null) {
                out.add("   ⚠ near-match: target text codepoints differ from screen")
                out.add("     target: ${describeCodePoints(targetedText)}")
                out.add("     screen: ${describeCodePoints(near)}")
            }
        }
        out.add("   visible on screen (top ${minOf(combined.size, 30)}):")
        combined.take(30).forEach { out.add("     • $it") }
        // With 45 entries, 30 are listed, followed by "… (15 more)".
        if (combined.size > 30) out.add("     … (${combined.size - 30} more)")
        return out
    }

    /**
     * Returns the first quoted argument of a step such as tap("Log in"), or null when the step
     * doesn't start with a listed action. \n, \r and \t are decoded, and any other escaped
     * character is kept as is, so waitFor("a\"b") yields a"b.
     */
    fun parseActionArg(step: String): String? {
        val m = ACTION_PATTERN.find(step) ?: return null
        return m.groupValues[1].replace(Regex("\\\\(.)")) {
            when (it.groupValues[1]) {
                "n" -> "\n"
                "r" -> "\r"
                "t" -> "\t"
                else -> it.groupValues[1]
            }
        }
    }

    private val TEXT_PATTERN = Regex("""(?:text|value|label)="([^"]*)"""")
    private val ID_PATTERN = Regex("""(?:resource-id|name)="([^"]*)"""")
    private val DESC_PATTERN = Regex("""content-desc="([^"]*)"""")
    private val ACTION_PATTERN =
        Regex("""^(?:tap|doubleTap|longPress|scrollTo|waitFor|waitUntilGone|assert[A-Za-z]*)\("((?:[^"\\]|\\.)*)"""")

    /**
     * Blank values are dropped after unescaping.
     */
    private fun Regex.extractAll(xml: String): List<String> = findAll(xml)
        .mapNotNull { it.groupValues[1].unescapeXml().takeIf(String::isNotBlank) }
        .toList()

    /**
     * &amp; is replaced last, so "&amp;quot;" becomes the literal "&quot;" rather than a quote.
     */
    private fun String.unescapeXml(): String = this
        .replace("&quot;", "\"")
        .replace("&apos;", "'")
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&#10;", "\n")
        .replace("&#13;", "\r")
        .replace("&amp;", "&")

    private fun normalize(s: String): String {
        val nfc = Normalizer.normalize(s, Normalizer.Form.NFC)
        // Drop zero-width and bidi control chars.
        val stripped = nfc.replace(Regex("[\\u200B-\\u200F\\u202A-\\u202E\\u2060\\uFEFF]"), "")
        return stripped.replace(Regex("\\s+"), " ").trim()
    }

    private fun describeCodePoints(s: String): String {
        // Works on code points, so a surrogate pair is shown as one entry, and "é" composed
        // (U+00E9) is told apart from decomposed (U+0065 U+0301).
        val cps = s.codePoints().toArray()
        return "\"$s\" [${cps.joinToString(" ") { "U+${it.toString(16).uppercase().padStart(4, '0')}" }}]"
    }
}
