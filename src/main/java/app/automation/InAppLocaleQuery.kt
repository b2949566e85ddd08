package app.automation

import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AppPaths

/**
 * Queries the app under test on the connected device for its active language via an in-app SDK.
 * Best-effort: any failure → null.
 */
object InAppLocaleQuery {

    /**
     * Provider of the SDK-reported language, or null when it can't be read (non-Android platform,
     * blank serial or app id, unsupported mode, or a failed query).
     */
    fun localeProvider(serial: String?, platform: DevicePlatform, appId: String?): () -> String? =
        { queryLocaleSafely(serial, platform, appId) }

    private fun queryLocaleForPlatform(serial: String?, platform: DevicePlatform, appId: String?): String? {
        // A blank serial or app id returns before any shell command is built.
        if (serial.isNullOrBlank() || appId.isNullOrBlank()) return null
        return when (platform) {
            DevicePlatform.ANDROID -> queryAndroidLocale(serial, appId)
            // iOS has no in-app query here, so it always yields null.
            DevicePlatform.IOS -> null
        }
    }

    private fun queryAndroidLocale(serial: String, appId: String): String? {
        // Only queried when the registry's current mode allows the in-app SDK.
        if (DriverSelectionRegistry.state().value.options.androidMode != AndroidDriverMode.IN_APP_SDK) return null
        // A blank reply is treated like no reply, so callers never see an empty locale.
        return ShellCommandRunner.create(serial, appId, AppPaths.helperDir())
            .execute().result()
            ?.takeIf { it.isNotBlank() }
    }

    /** Wraps [queryLocaleForPlatform] so any unexpected failure degrades to null, not propagating into the flow. */
    private fun queryLocaleSafely(serial: String?, platform: DevicePlatform, appId: String?): String? =
        runCatching { queryLocaleForPlatform(serial, platform, appId) }
            .onFailure { AppLogger.d("AppLanguageDetector", "in-app SDK locale query failed: ${it.message}") }
            .getOrNull()
}
