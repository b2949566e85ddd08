/*
 * Holds a flow's runner exit code, duration and optional artifact root.
 */
package app.automation

data class RunnerRunResult(
    val flowId: String,
    val exitCode: Int,
    val durationMs: Long,
    val artifactRoot: String?,
)
