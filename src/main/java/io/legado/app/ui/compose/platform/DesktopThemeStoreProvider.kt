/*
 * Exposes night mode as a dark flag and switches it by saving a themeMode preference, then asking
 * the theme config provider to apply it.
 */
package io.legado.app.ui.compose.platform

import io.legado.app.help.config.PreferenceProviders
import io.legado.app.help.config.ThemeConfigProviders
import io.legado.app.help.config.themeModeFor

/**
 * Desktop theme store provider persisting the theme mode through
 * [PreferenceProviders] and applying it via [ThemeConfigProviders].
 */
class DesktopThemeStoreProvider : SharedThemeStoreProvider() {

    val isDark: Boolean
        get() = isNight()

    fun updateDark(dark: Boolean) {
        // Returns early when already in the requested mode, so repeated calls write nothing and
        // reapply nothing.
        if (isDark == dark) return
        PreferenceProviders.get().putString("themeMode", themeModeFor(dark))
        ThemeConfigProviders.get().applyThemeMode()
    }
}
