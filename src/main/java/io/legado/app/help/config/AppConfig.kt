/*
 * Reads and writes app-wide settings through a PreferenceProvider. Theme mode is read by free
 * functions from the registered preferences rather than the accessor's own, and is "0" when none
 * are registered. The accessor's getters read the prefs on each call, apply defaults and clamp
 * some ranges. Its var setters write straight through.
 */
package io.legado.app.help.config

import io.legado.app.utils.ProviderRegistry

/** Pref "themeMode": "0" follow system (light here), "1" light, "2" dark, "3" e-ink. */
fun themeModeFor(dark: Boolean): String = if (dark) "2" else "1"

private fun themeMode(): String = PreferenceProviders.getOrNull()?.getStringOrNull("themeMode") ?: "0"

fun currentEInkMode(): Boolean = themeMode() == "3"

/** App-wide settings read from and written to [prefs]. */
class AppConfigAccessor(private val prefs: PreferenceProvider) {
    val isEInkMode: Boolean get() = currentEInkMode()
    /**
     * Only "2" counts as night; "0" (follow system) reads as day.
     */
    val isNightTheme: Boolean get() = themeMode() == "2"
    /**
     * Out-of-range counts are clamped: 0 gives 1, and 100 gives 64.
     */
    val threadCount: Int get() = prefs.getInt("threadCount", 16).coerceIn(1, 64)
    val bookshelfSort: Int get() = prefs.getInt("bookshelfSort", 0)
    val bookshelfShowGroupCount: Boolean get() = prefs.getBoolean("bookshelfShowGroupCount", true)
    val coverDrawBookName: Boolean get() = prefs.getBoolean("coverDrawBookName", true)
    val coverDrawBookAuthor: Boolean get() = prefs.getBoolean("coverDrawBookAuthor", true)
    fun getBookshelfCoverHeight(): Int = prefs.getInt("bookshelfCoverHeight", 120)

    /** Max lines of a source-edit field; a stored value outside 5..30 means no limit. */
    val sourceEditMaxLine: Int get() = prefs.getInt("sourceEditMaxLine", Int.MAX_VALUE).let { if (it in 5..30) it else Int.MAX_VALUE }

    /** Bit 4 set: video style; low 3 bits: columns. */
    val searchLayout: Int get() = prefs.getInt("searchLayout", 0)
    /**
     * 0 leaves the text as is; ContentProcessor maps 1 and 2 to its two conversions.
     */
    val chineseConverterType: Int get() = prefs.getInt("chineseConverterType", 0)

    /** "0" never, "1" always, "2" when landscape, "3" landscape or tablet. */
    val doublePageHorizontal: String get() = prefs.getString("doublePageHorizontal", "0")
    val showAddToShelfAlert: Boolean get() = prefs.getBoolean("showAddToShelfAlert", true)

    /** Start-up splash: how long (ms) and which image for the current day/night mode. */
    val welcomeShowTime: Int get() = prefs.getInt("welcomeShowTime", 600)
    /**
     * Day and night images use separate keys, and a blank path reads as null.
     */
    val welcomeImagePath: String?
        get() = prefs.getStringOrNull(if (isNightTheme) "welcomeImagePathDark" else "welcomeImagePath")?.takeIf { it.isNotBlank() }

    /**
     * The import options are false until set.
     */
    var importKeepName: Boolean
        get() = prefs.getBoolean("importKeepName", false)
        set(v) = prefs.putBoolean("importKeepName", v)
    var importKeepGroup: Boolean
        get() = prefs.getBoolean("importKeepGroup", false)
        set(v) = prefs.putBoolean("importKeepGroup", v)
    var importKeepEnable: Boolean
        get() = prefs.getBoolean("importKeepEnable", false)
        set(v) = prefs.putBoolean("importKeepEnable", v)

    /**
     * The WebDAV strings default to an empty string when absent; only webDavDir has its own
     * default.
     */
    var webDavUrl: String
        get() = prefs.getString("webDavUrl")
        set(v) = prefs.putString("webDavUrl", v)
    var webDavAccount: String
        get() = prefs.getString("webDavAccount")
        set(v) = prefs.putString("webDavAccount", v)
    var webDavPassword: String
        get() = prefs.getString("webDavPassword")
        set(v) = prefs.putString("webDavPassword", v)
    var webDavDir: String
        get() = prefs.getString("webDavDir", "reader")
        set(v) = prefs.putString("webDavDir", v)
    var webDavDeviceName: String
        get() = prefs.getString("webDavDeviceName")
        set(v) = prefs.putString("webDavDeviceName", v)
}

object AppConfigProviders : ProviderRegistry<AppConfigAccessor>()

object AppConfigRanges {
    /**
     * Bounds in milliseconds for the splash time. The welcomeShowTime getter itself does not clamp
     * to them.
     */
    val welcomeShowTime = 0..5000
}
