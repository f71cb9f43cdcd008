/*
 * The config, theme-store and event-bus seams the compose UI reads. Theme colours come from the
 * day/night preference keys the theme dialogs write; an unset (0) key falls back to the built-in
 * theme of that variant.
 */
package io.legado.app.ui.compose.platform

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import io.legado.app.help.config.AppConfigProviders
import io.legado.app.help.config.PreferenceProviders
import io.legado.app.help.config.ThemeConfigProviders

/**
 * Supplies the theme colours and background-image settings: each property reads its preference
 * under the day key, or that key with Night appended in night mode, and uses a fallback when the
 * value is unset or 0. Fallbacks come from the built-in theme config of the same variant, parsed
 * from hex, or fixed colours when that config is missing or incomplete. Preferences are read again
 * on every access; the built-in list is computed once per instance.
 */
interface AppConfigProvider {
    fun isEInkMode(): Boolean
}

open class SharedThemeStoreProvider : ThemeStoreProvider {
    fun isNight(): Boolean = AppConfigProviders.getOrNull()?.isNightTheme ?: false

    /**
     * For example colorAccent becomes colorAccentNight.
     */
    private fun key(day: String) = if (isNight()) "${day}Night" else day

    /** Built-in accent, background and bottom background of the current variant. */
    private val builtin: List<Color> by lazy {
        val night = isNight()
        val cfg = runCatching { ThemeConfigProviders.getOrNull()?.getBuiltinConfigs() }.getOrNull()
            ?.firstOrNull { it.isNightTheme == night }
        // The built-in list is kept only when all three strings parse; otherwise the fixed lists
        // are used, so indexes 0 to 2 below always exist.
        listOfNotNull(cfg?.accentColor, cfg?.backgroundColor, cfg?.bottomBackground).mapNotNull(::hexColor)
            .takeIf { it.size == 3 }
            ?: if (night) listOf(Color(0xFF64B5F6), Color(0xFF212121), Color(0xFF2B2B2B))
            else listOf(Color(0xFF1976D2), Color(0xFFF7F7F7), Color(0xFFEDEDED))
    }

    private fun pref(day: String, fallback: Color): Color =
        PreferenceProviders.getOrNull()?.getInt(key(day), 0)?.takeIf { it != 0 }?.let { Color(it) } ?: fallback

    /**
     * With no stored value, the primary colour follows the current background.
     */
    val primaryColor: Color get() = pref("colorPrimary", backgroundColor)
    override val accentColor: Color get() = pref("colorAccent", builtin[0])
    override val backgroundColor: Color get() = pref("colorBackground", builtin[1])
    override val bottomBackground: Color get() = pref("colorBottomBackground", builtin[2])
    override val statusBarColor: Color get() = primaryColor
    override val navigationBarColor: Color get() = bottomBackground
    override val bgImagePath: String
        get() = PreferenceProviders.getOrNull()?.getStringOrNull(if (isNight()) "backgroundImageNight" else "backgroundImage").orEmpty()
    override val bgImageBlur: Int
        get() = PreferenceProviders.getOrNull()?.getInt(if (isNight()) "backgroundImageNightBlurring" else "backgroundImageBlurring", 0) ?: 0
}

/** "#RRGGBB" or "#AARRGGBB". */
private fun hexColor(hex: String): Color? {
    val v = hex.removePrefix("#").toLongOrNull(16) ?: return null
    // hex.length counts the #, so #1976D2 (7 characters) gets full alpha OR-ed in, while eight
    // digits keep their own alpha.
    return Color(if (hex.length <= 7) v or 0xFF000000 else v)
}

val LocalEventBusProvider = staticCompositionLocalOf<EventBusProvider> { SharedEventBusProvider() }
