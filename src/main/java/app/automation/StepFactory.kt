package app.automation

/**
 * Builds log records from matched nodes.
 */
object StepFactory {

    /**
     * Build a WatcherHit from a matched node.
     */
    fun toStep(hit: UiNode, name: String): FlowEvent.WatcherHit =
        FlowEvent.WatcherHit(
            watcherName = name,
            testTag = hit.testTag,
            text = hit.text,
            desc = hit.desc,
            className = hit.className,
            nodeId = hit.nodeId,
            detail = hit.detail?.let { "${it.kind}: ${it.message}" },
            focused = hit.focused,
            windowId = hit.windowId
        )

    /**
     * Describes [node] for log output.
     */
    fun describe(node: UiNode): String = TargetDescriber.describe(node)
}
