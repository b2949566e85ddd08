package app.automation

import ge.devtool.app.model.DevicePlatform

/**
 * Pure text formatters for the driver labels, plus the mapping from a device platform
 * to its [DriverKind].
 */
object DriverLabels {

    fun describeAndroidDriver(mode: AndroidDriverMode, autoFallback: Boolean): String {
        val base = when (mode) {
            AndroidDriverMode.UIAUTOMATOR_SHELL ->
                "android driver (requested): UIAUTOMATOR_SHELL (adb shell, works with any app)"
            AndroidDriverMode.IN_APP_SDK ->
                "android driver (requested): IN_APP_SDK (target app hosts the WS server)"
        }
        // Only IN_APP_SDK gets the "auto fallback off" tag; the UIAUTOMATOR_SHELL label never
        // carries it, whatever autoFallback is.
        val fallbackTag = if (mode == AndroidDriverMode.UIAUTOMATOR_SHELL || autoFallback) "" else " · auto fallback off"
        return base + fallbackTag
    }

    /**
     * Only IN_APP_SDK reflects autoFallback here; the XCUITest runner label ignores it.
     */
    fun describeIosDriver(mode: IosDriverMode, autoFallback: Boolean): String = when (mode) {
        IosDriverMode.XCUITEST_RUNNER ->
            "ios driver: XCUITest runner (Dev Scenario Driver)"
        IosDriverMode.IN_APP_SDK ->
            "ios driver: IN_APP_SDK (target app hosts the HTTP server)${if (autoFallback) "" else " · auto fallback off"}"
    }

    /** `<name> <version>`, for the version lines at the start of a run. */
    fun versionLine(name: String, version: String?): String = "$name ${version ?: "(version unknown)"}"

    /**
     * The when is exhaustive, so a new DevicePlatform value won't compile until it is mapped here.
     */
    fun driverKindFor(platform: DevicePlatform): DriverKind = when (platform) {
        DevicePlatform.ANDROID -> DriverKind.ANDROID
        DevicePlatform.IOS -> DriverKind.IOS
    }
}
