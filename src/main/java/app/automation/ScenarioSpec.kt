package app.automation

/** One flow of a run: its id, display name and flow script. */
data class ScenarioSpec(val id: String, val name: String, val yaml: String)

/**
 * The same type as ScenarioSpec, not a separate selector type.
 */
typealias TestSelector = ScenarioSpec

/** A flow as a caller hands it to [E2eRunner.runFlow]. */
data class FlowDefinition(val id: String, val name: String, val yaml: String)

typealias SuiteSpec = FlowDefinition

object ScenarioSpecs {
    fun of(id: String, name: String, yaml: String): ScenarioSpec = ScenarioSpec(id, name, yaml)
}

/** The run's tags: each selector's id mapped to its value in the environment map, when it has one. */
object SelectorMapper {
    /**
     * A selector whose id has no environment entry is left out; a repeated id yields one entry, as
     * its value is the same.
     */
    fun map(selectors: List<ScenarioSpec>, environment: Map<String, String>): Map<String, String> =
        selectors.mapNotNull { selector -> environment[selector.id]?.let { selector.id to it } }.toMap()
}
