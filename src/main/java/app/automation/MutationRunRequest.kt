package app.automation

import ge.devtool.app.model.DevicePlatform

/** Parameters of a mutation run. */
data class MutationRunRequest(
    val runKey: String,
    val flow: SuiteSpec,
    val deviceSerials: List<String>,
    val platform: DevicePlatform,
    val appId: String?,
    val isPhysicalIos: Boolean,
    val options: ReportMode,
    val scenario: TestSelector?,
)
