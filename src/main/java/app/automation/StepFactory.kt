package app.automation

/**
 * Builds log records from matched nodes.
 */
object StepFactory {

    /**
     * Build a WatcherHit from a matched node.
     */
    fun toStep(hit: UiNode, runKey: String): FlowEvent.WatcherHit =
        FlowEvent.WatcherHit(
            runKey = runKey,
            flowId = hit.flowId,
            watcherId = hit.nodeId,
            name = hit.name,
            seen = hit.text ?: hit.desc ?: hit.testTag ?: hit.className,
            failure = hit.detail?.let { "${it.kind}: ${it.message}" },
        )

    /**
     * Describes [node] for log output.
     */
    fun describe(node: UiNode): String = TargetDescriber.describe(node)
}
