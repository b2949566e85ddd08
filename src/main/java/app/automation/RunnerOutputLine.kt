package app.automation

/** One output line from the runner, tagged with its flow id. */
data class RunnerOutputLine(
    val flowId: String,
    val text: String,
    val key: String? = null,
    val stepLine: Int? = null,
    val stepFinished: Boolean = false,
)
