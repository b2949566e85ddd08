package app.automation

import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.storage.AppLogger
import ge.devtool.app.util.ProcessRunner
import kotlin.time.Duration.Companion.seconds

/**
 * Detects the language currently selected for an app on a device or simulator.
 *
 * Sources are checked in order:
 *
 *  1. The host app's in-app language override, read through the caller's `localeOverride`.
 *  2. The per-app locale: Android's `cmd locale get-app-locales`
 *     ([LocaleSource.ANDROID_PER_APP_LOCALE]) or iOS's app-domain `AppleLanguages`
 *     ([LocaleSource.IOS_PER_APP_LANGUAGE]), when an app id is known.
 *  3. The system locale: Android's `getprop` / `system_locales` ([LocaleSource.ANDROID_SYSTEM_LOCALE])
 *     or iOS's global `AppleLanguages` ([LocaleSource.IOS_GLOBAL_LANGUAGE]).
 */
internal object AppLanguageDetector {

  /**
   * Every adb or xcrun call is capped at 5 seconds. An Android lookup can run four calls in a row
   * (per-app, two getprops, settings), so about 20 seconds at worst; iOS runs two, so about 10.
   */
  private val detectTimeout = 5.seconds

  /** The detected locale plus which source produced it. */
  data class Detection(val locale: String, val source: LocaleSource)

  /** The source that produced a [Detection], with a human-readable label for the UI. */
  enum class LocaleSource(val label: String) {
    /** Host app's own in-app language override. */
    IN_APP_SDK("in-app SDK"),

    /** Android per-app locale override (`cmd locale`). */
    ANDROID_PER_APP_LOCALE("per-app override"),

    /** Android system locale (`persist.sys.locale` / `ro.product.locale` / `system_locales`). */
    ANDROID_SYSTEM_LOCALE("system locale"),

    /** iOS per-app language (`defaults read <bundle> AppleLanguages`). */
    IOS_PER_APP_LANGUAGE("per-app override"),

    /** iOS global language (`defaults read -g AppleLanguages`). */
    IOS_GLOBAL_LANGUAGE("system locale");
  }

  /**
   * Reads the host app's in-app language override, tolerating failure.
   *
   * [runCatching] catches any [Throwable], so a failing reader (including an [Error]) or a blank
   * value both mean "no override".
   */
  private fun readLocaleOverride(read: () -> String?): String? = runCatching { read()?.trim()?.takeIf { it.isNotBlank() } }.getOrNull()

  /**
   * Returns the app's language for [platform], or null when it can't be determined.
   *
   * Checks the host app's in-app override first, then the OS-level per-app / system locale.
   *
   * @param localeOverride reads the host app's in-app language.
   */
  fun detect(
    serial: String?,
    platform: DevicePlatform,
    appId: String?,
    localeOverride: () -> String?,
  ): Detection? = try {
    // A non-blank override wins outright and no device command is run.
    readLocaleOverride(localeOverride)
      ?.let { Detection(locale = it, source = LocaleSource.IN_APP_SDK) }
      ?: when (platform) {
        DevicePlatform.ANDROID -> detectAndroid(serial, appId)
        DevicePlatform.IOS -> detectIos(serial, appId)
      }
  } catch (t: Exception) {
    // Only Exception is caught here. Reader failures never reach this point because
    // readLocaleOverride swallows them, so this covers the device lookups.
    AppLogger.d("AppLanguageDetector", "detect failed: ${t.message}")
    // Any failure means "unknown"; it never reaches the caller as an exception.
    null
  }

  // ── Android ──────────────────────────────────────────────────────────────

  private fun detectAndroid(serial: String?, appId: String?): Detection? {
    // Without a serial nothing is queried, even though runAdbShell could omit -s.
    serial ?: return null
    if (!appId.isNullOrBlank()) {
      // A null per-app result (failure, empty output or `[]`) falls through to the system locale.
      fetchAndroidPerAppLocale(serial, appId)?.let { return Detection(locale = it, source = LocaleSource.ANDROID_PER_APP_LOCALE) }
    }
    detectAndroidSystemLocale(serial)?.let { return Detection(locale = it, source = LocaleSource.ANDROID_SYSTEM_LOCALE) }
    return null
  }

  /**
   * Runs `cmd locale get-app-locales <appId>` and returns the first tag of the reported list.
   * Returns null when the command fails, prints nothing, or reports no override.
   */
  private fun fetchAndroidPerAppLocale(serial: String, appId: String): String? = runAdbShell(serial, "cmd", "locale", "get-app-locales", appId)
    ?.let { parseAppLocales(it) }

  /**
   * Pulls the locale list out of an `adb shell cmd locale get-app-locales` response, using the
   * LAST bracketed group in the output.
   *
   * - `[en]` / `[en-US, fr]`   → comma-separated tag list → **first** tag (surrounding quotes removed).
   * - `[]` / blank             → **no override**.
   * - no bracketed group       → null
   */
  fun parseAppLocales(output: String): String? {
    // Only bracket groups with no nested brackets match. The last one is used, so bracketed text
    // printed earlier is skipped: "x [a] y [en-US, fr]" gives "en-US, fr".
    val bracket = Regex("\\[([^\\[\\]]*)]").findAll(output).lastOrNull() ?: return null
    val inner = bracket.groupValues.getOrNull(1)?.trim() ?: return null
    // `[]` or `[  ]` means no per-app override.
    if (inner.isEmpty()) return null

    // Takes the first tag, trimmed and unquoted: `"fr", en` gives fr. A group of only a quote pair
    // gives null.
    return inner.substringBefore(',').trim().trim('"').takeIf { it.isNotBlank() }
  }

  /**
   * Android's global locale.
   *
   * Order: `persist.sys.locale` → `ro.product.locale` → the first entry of
   * `settings get system system_locales` (ignoring a literal `null`).
   */
  private fun detectAndroidSystemLocale(serial: String): String? = getSystemProp(serial, "persist.sys.locale")
    ?: getSystemProp(serial, "ro.product.locale")
    ?: runAdbShell(serial, "settings", "get", "system", "system_locales")
      ?.substringBefore(',')
      ?.trim()
      ?.takeIf { it.isNotBlank() && it != "null" }

  private fun getSystemProp(serial: String, key: String): String? = runAdbShell(serial, "getprop", key)?.trim()?.takeIf { it.isNotBlank() }

  /** Runs `adb [-s <serial>] shell <args…>` and returns trimmed stdout, or null when it fails or prints nothing. */
  private fun runAdbShell(serial: String?, vararg args: String): String? {
    val adb = ProcessRunner.resolveCommand("adb")
    val cmd = buildList {
      add(adb)
      // A null serial leaves out -s, so adb picks its default device.
      if (serial != null) {
        add("-s")
        add(serial)
      }
      add("shell")
      addAll(args)
    }
    val r = ProcessRunner.runBlocking(cmd, timeout = detectTimeout)
    // A non-zero exit and empty output both give null, so callers move on to the next source.
    return if (r.isSuccess) r.stdout.trim().takeIf { it.isNotBlank() } else null
  }

  // ── iOS ──────────────────────────────────────────────────────────────────

  private fun detectIos(serial: String?, appId: String?): Detection? {
    serial ?: return null
    // Per-app language first (most specific), then the global/system language as a fallback.
    if (!appId.isNullOrBlank()) {
      // A null per-app result (command failed or no quoted value) falls back to the global domain.
      fetchIosLanguage(serial, appId)?.let { return Detection(locale = it, source = LocaleSource.IOS_PER_APP_LANGUAGE) }
    }
    return fetchIosLanguage(serial, null)?.let { Detection(locale = it, source = LocaleSource.IOS_GLOBAL_LANGUAGE) }
  }

  /**
   * `xcrun simctl spawn <udid> defaults read <domain> AppleLanguages` → `( "en-US", "en" )`.
   * A null [domain] reads the global `-g` domain.
   */
  private fun fetchIosLanguage(serial: String, domain: String?): String? {
    val xcrun = ProcessRunner.resolveCommand("xcrun")
    // "-g" tells defaults to read the global domain instead of an app's.
    val target = domain ?: "-g"
    val result = ProcessRunner.runBlocking(
      command = listOf(xcrun, "simctl", "spawn", serial, "defaults", "read", target, "AppleLanguages"),
      timeout = detectTimeout,
    )
    // Only stdout of a successful run is parsed; a failed read gives null.
    return if (result.isSuccess) parseFirstQuoted(result.stdout) else null
  }

  /** First quoted string in `( "en-US", "en" )` → `en-US`. */
  fun parseFirstQuoted(output: String): String? = Regex("\"([^\"]+)\"").find(output)?.groupValues?.getOrNull(1)?.trim()
    ?.takeIf { it.isNotBlank() }
}
