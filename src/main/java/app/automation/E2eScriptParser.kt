package app.automation

import ge.devtool.app.e2e.engine.E2eCommand

/**
 * Reads flow scripts: an optional header of `key: value` lines ended by `---`, then one command a
 * line: a name, optionally `(...)` with a quoted string or `key: "value"` pairs.
 */
object E2eScriptParser {

    /** A piece of a script, as it is written. */
    data class Segment(val text: String)

    /**
     * The key may hold dots and dashes; the lazy value and the trailing `\s*` keep trailing spaces
     * out of the value.
     */
    private val HEADER_LINE = Regex("""^\s*([A-Za-z_][\w.-]*)\s*:\s*(.*?)\s*$""")
    /**
     * The greedy `(.*)` runs to the last `)`, so a `)` inside a quoted argument stays in the
     * argument text.
     */
    private val COMMAND = Regex("""^\s*([A-Za-z_]\w*)\s*(?:\((.*)\))?\s*$""")
    /**
     * A quoted string with backslash escapes, optionally after `key:`; an argument without a key
     * gets the empty key. Escapes are kept as written.
     */
    private val ARGUMENT = Regex("""(?:([A-Za-z_]\w*)\s*:\s*)?"((?:[^"\\]|\\.)*)"""")

    /** The index of the header's `---` line, or -1 for a script without a header. */
    private fun headerEnd(lines: List<String>): Int = lines.indexOfFirst { it.trim() == "---" }

    /**
     * The header's `key: value` pairs; with [descend], also the `key: "value"` arguments of the
     * body's commands. The first value of a key wins. [contextBranchKeys], when given, limits the keys read.
     */
    fun parseMetadata(script: String, descend: Boolean = false, contextBranchKeys: List<String>? = null): Map<String, String> {
        val lines = script.lines()
        // The first `---` line anywhere counts as the header's end, even in a script whose first
        // lines are commands.
        val end = headerEnd(lines)
        val metadata = LinkedHashMap<String, String>()
        fun read(key: String, value: String) {
            // putIfAbsent keeps the first value: header pairs are read first, so they win over
            // body arguments with the same key.
            if (contextBranchKeys == null || key in contextBranchKeys) metadata.putIfAbsent(key, value)
        }
        // With no header, end is -1; coerceAtLeast turns it into take(0), which reads nothing,
        // where take(-1) would throw.
        lines.take(end.coerceAtLeast(0)).forEach { line ->
            HEADER_LINE.matchEntire(line)?.let { read(it.groupValues[1], it.groupValues[2].removeSurrounding("\"")) }
        }
        if (descend) {
            // Lone arguments have the empty key and are skipped, except a runFlow's, which the
            // parser keys as `all` and so is read.
            parseCommands(script).values.forEach { command ->
                command.arguments.forEach { (key, value) -> if (key.isNotEmpty()) read(key, value) }
            }
        }
        return metadata
    }

    /** The body's commands by their line index in [script]. */
    fun parseCommands(script: String): Map<Int, E2eCommand> {
        val lines = script.lines()
        // Starts just after `---`, or at 0 when there is none (-1 + 1); the map's keys are indexes
        // into script.lines().
        return (headerEnd(lines) + 1 until lines.size)
            .mapNotNull { index -> parseCommand(lines[index])?.let { index to it } }
            .toMap()
    }

    /** One command line; null for a blank line or one that is no command. A `runFlow` is a [RunCommand]. */
    private fun parseCommand(line: String): E2eCommand? {
        val match = COMMAND.matchEntire(line) ?: return null
        val name = match.groupValues[1]
        // A repeated key keeps its last value. Text outside quotes is ignored, so `tap(Sign in)`
        // has no arguments.
        val arguments = ARGUMENT.findAll(match.groupValues[2]).associate { it.groupValues[1] to it.groupValues[2] }
        // `runFlow("a.flow")` becomes {all=a.flow}; a keyed `android: "b.flow"` keeps its key.
        return if (name == "runFlow") RunCommand(arguments.mapKeys { (key, _) -> key.ifEmpty { "all" } })
        else ScriptCommand(name, arguments)
    }

    /**
     * Rewrites each body command through [filterCommand]: null drops its line, the same command
     * keeps its line as written, another command is written in its place.
     */
    fun mapCommands(script: String, filterCommand: (E2eCommand) -> E2eCommand?): String {
        val commands = parseCommands(script)
        return script.lines().mapIndexedNotNull { index, line ->
            val command = commands[index] ?: return@mapIndexedNotNull line
            // Both command types are data classes, so a returned command equal to the parsed one
            // keeps the original text and spacing.
            filterCommand(command)?.let { if (it == command) line else format(it) }
        }.joinToString("\n")
    }

    /** The header lines (through `---`) that stand before [startLine]. */
    fun prefixSegments(script: String, startLine: Int): List<Segment> {
        val lines = script.lines()
        return lines.take(minOf(headerEnd(lines) + 1, startLine)).map(::Segment)
    }

    /** A setup script to run before another one: its body, without its header, trimmed. */
    fun prepareSetup(setup: String): String {
        val lines = setup.lines()
        // With no header, drop(0) keeps the whole script.
        return lines.drop(headerEnd(lines) + 1).joinToString("\n").trim()
    }

    /** `name`, `name("value")` or `name(key: "value", …)`. */
    private fun format(command: E2eCommand): String {
        if (command.arguments.isEmpty()) return command.name
        // Values are written back as parsed, with their escapes in place. A runFlow's `all` key is
        // written as `all: "…"`, which parses back to the same key.
        return command.arguments.entries.joinToString(prefix = "${command.name}(", postfix = ")") { (key, value) ->
            if (key.isEmpty()) "\"$value\"" else "$key: \"$value\""
        }
    }

    private data class ScriptCommand(override val name: String, override val arguments: Map<String, String>) : E2eCommand
}

/** Tidies a script body: each line trimmed, blank lines dropped. */
object ScriptNormalizer {
    fun normalize(script: String): String = script.lines().map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n")
}
