package app.automation

/** Describes a UI node in one log line. */
object TargetDescriber {
    /** `👁 <name>: text="…" desc="…" tag=… class=… (kind: message)`, leaving out what the node lacks. */
    fun describe(node: UiNode): String {
        val parts = listOfNotNull(
            node.text?.let { "text=\"$it\"" },
            node.desc?.let { "desc=\"$it\"" },
            node.testTag?.let { "tag=$it" },
            node.className?.let { "class=$it" },
            node.detail?.let { "(${it.kind}: ${it.message})" },
        )
        // When the node has none of these parts, its id stands in: `👁 Login: node n3`.
        return "👁 ${node.name}: " + parts.ifEmpty { listOf("node ${node.nodeId}") }.joinToString(" ")
    }
}
