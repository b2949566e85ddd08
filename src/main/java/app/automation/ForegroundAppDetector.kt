package app.automation

import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.storage.AppLogger
import ge.devtool.app.util.ProcessRunner
import kotlin.time.Duration.Companion.seconds

/**
 * Detects the currently foreground app on a device, best-effort: any failure yields null.
 */
object ForegroundAppDetector {

    /** The foreground app's bundle/package id for [platform], or null when it can't be read. */
    fun detectForegroundApp(deviceId: String?, platform: DevicePlatform): String? = try {
        // The exhaustive `when` means a new platform value must get its own branch here.
        when (platform) {
            DevicePlatform.ANDROID -> detectAndroid(deviceId)
            DevicePlatform.IOS -> detectIos(deviceId)
        }
    } catch (e: Exception) {
        // Failures are logged only at debug level. Callers get null, the same as an unreadable
        // result.
        AppLogger.d("ForegroundAppDetector", "detect failed: ${e.message}")
        null
    }

    /**
     * Android: the focused package parsed from `adb shell dumpsys window`, or null when it can't be
     * read or the package filter excludes it.
     */
    private fun detectAndroid(deviceId: String?): String? {
        val adb = ProcessRunner.resolveCommand("adb")
        val cmd = buildList {
            add(adb)
            // Without `-s`, adb picks its default device. It fails when several are connected,
            // which also yields null.
            if (deviceId != null) { add("-s"); add(deviceId) }
            add("shell"); add("dumpsys"); add("window")
        }
        // The 5-second timeout bounds a hung adb call so detection cannot block indefinitely.
        val result = ProcessRunner.runBlocking(cmd, timeout = 5.seconds)
        if (!result.isSuccess) return null
        // Excluded packages are treated as unreadable.
        return ProcessOutputParser.parse(result.stdout).focusedPackage()
            ?.takeIf { !PackageNameFilter.isExcluded(it) }
    }

    /** iOS simulator: the first entry of `simctl spawn <udid> launchctl list` that isn't ignored. */
    private fun detectIos(deviceId: String?): String? {
        // `simctl spawn` needs a simulator udid. A null id returns null rather than targeting some
        // other device.
        deviceId ?: return null
        val xcrun = ProcessRunner.resolveCommand("xcrun")
        val cmd = listOf(xcrun, "simctl", "spawn", deviceId, "launchctl", "list")
        val result = ProcessRunner.runBlocking(cmd, timeout = 5.seconds)
        if (!result.isSuccess) return null
        // Ignored entries are skipped; null when none remain.
        return LaunchctlParser.parse(result.stdout)
            .firstOrNull { !ProcessNameFilter.isIgnored(it) }
    }
}
