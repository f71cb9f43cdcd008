/*
 * The app theme: colours from the theme settings (day or night set, e-ink overrides them) and the
 * shared design tokens, provided to Material and read through AppTheme.colors; the background image
 * of the day or night set, blurred as set, is drawn behind the content.
 */
package io.legado.app.ui.compose.theme

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import io.legado.app.help.config.AppConfigProviders
import io.legado.app.help.config.PreferenceProviders
import io.legado.app.ui.compose.platform.SharedThemeStoreProvider
import io.legado.app.ui.compose.platform.ThemeStoreProvider
import io.legado.app.ui.root.decodeImageBitmap
import java.io.File

/**
 * Builds the theme from the stored settings on every composition: a SharedThemeStoreProvider
 * supplies the day or night colours, AppColors.from derives text and surface colours from the
 * background, and the result feeds both Material's colours and LocalAppColors. E-ink mode swaps in
 * a fixed set of white, black and one grey and drops the background image. Only the outermost
 * AppTheme decodes and draws that image, since nested ones see LocalInAppTheme true. A font-scale
 * preference can override the density's font scale, and AppTheme.DesignTokens holds the shared
 * spacings, shapes and sizes.
 */
@Immutable
data class AppColors(
    val primary: Color,
    val accent: Color,
    val background: Color,
    val bottomBackground: Color,
    val fillet: Color,
    val primaryText: Color,
    val secondaryText: Color,
    val bar: Color,
    val isDark: Boolean,
) {
    companion object {
        /** Text colours follow the background's lightness, so any saved colour stays readable. */
        fun from(store: ThemeStoreProvider, primary: Color, isDark: Boolean, eInk: Boolean): AppColors {
            // The e-ink set ignores the store and isDark, and always reports a light theme.
            if (eInk) return AppColors(Color.White, Color.Black, Color.White, Color.White, Color.White,
                Color.Black, Color(0xFF404040), Color.White, false)
            val bg = store.backgroundColor
            // Luminance under 0.5 counts as a dark background and picks white text.
            val darkBg = bg.luminance() < 0.5f
            val text = if (darkBg) Color.White else Color.Black
            // The surface is the background moved 8% toward white when dark, or 3% toward black
            // when light; isDark is true for night mode or for a dark background.
            return AppColors(
                primary = primary,
                accent = store.accentColor,
                background = bg,
                bottomBackground = store.bottomBackground,
                fillet = lerp(bg, if (darkBg) Color.White else Color.Black, if (darkBg) 0.08f else 0.03f),
                primaryText = text.copy(alpha = 0.87f),
                secondaryText = text.copy(alpha = 0.6f),
                bar = store.bottomBackground,
                isDark = isDark || darkBg,
            )
        }
    }
}

/**
 * Values used outside any AppTheme.
 */
val LocalAppColors = staticCompositionLocalOf {
    AppColors(Color.White, Color(0xFF1976D2), Color.White, Color(0xFFF5F5F5), Color(0xFFF7F7F7),
        Color(0xDE000000), Color(0x99000000), Color(0xFFF5F5F5), false)
}
val LocalEInk = staticCompositionLocalOf { false }
@get:JvmName("localEInkAlias")
val localEInk get() = LocalEInk
/**
 * Null unless some caller provides a menu state.
 */
val LocalAppTextMenuState = staticCompositionLocalOf<AppTextMenuState?> { null }
/** Inside a theme already, as the dialogs that open their own are: the outer one draws the background image. */
private val LocalInAppTheme = staticCompositionLocalOf { false }

/** Reads the theme settings on each composition; the root re-keys the UI when they change. */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    // A new store per composition, so colour preferences are read fresh each time.
    val store = SharedThemeStoreProvider()
    val eInk = AppConfigProviders.getOrNull()?.isEInkMode ?: false
    val nested = LocalInAppTheme.current
    // Decoded again only when the path changes; a blank path, e-ink mode, a nested theme, or a
    // read or decode failure gives null.
    val bgImage = remember(store.bgImagePath) {
        store.bgImagePath.takeIf { it.isNotBlank() && !eInk && !nested }?.let { runCatching { decodeImageBitmap(File(it).readBytes()) }.getOrNull() }
    }
    // Night mode is asked of the store separately from the colours, and primaryColor falls back to
    // the background.
    val colors = AppColors.from(store, store.primaryColor, store.isNight(), eInk)
    // Screens are drawn on Material's background, which lets a background image show through.
    val screenBackground = if (bgImage != null) colors.background.copy(alpha = 0.75f) else colors.background
    // The base is chosen by colors.isDark, which a dark custom background in day mode also makes
    // true.
    val material = if (colors.isDark) {
        darkColors(primary = colors.accent, secondary = colors.accent, background = screenBackground,
            surface = colors.fillet, onSurface = colors.primaryText, onBackground = colors.primaryText)
    } else {
        lightColors(primary = colors.accent, secondary = colors.accent, background = screenBackground,
            surface = colors.fillet, onSurface = colors.primaryText, onBackground = colors.primaryText)
    }
    // The font scale setting: 0 keeps the system's, 8..16 mean 0.8..1.6.
    val fontScale = PreferenceProviders.getOrNull()?.getInt("fontScale", 0) ?: 0
    val density = LocalDensity.current
    MaterialTheme(colors = material) {
        // A setting of 12 gives font scale 1.2 with the density kept; 0 leaves LocalDensity
        // unchanged.
        CompositionLocalProvider(
            LocalDensity provides if (fontScale > 0) Density(density.density, fontScale / 10f) else density,
            LocalAppColors provides colors,
            LocalEInk provides eInk,
            LocalContentColor provides colors.primaryText,
            LocalInAppTheme provides true,
        ) {
            // The image fills the Box behind the content, cropped, with the blur radius in dp
            // taken from the setting.
            if (bgImage == null) content() else Box {
                Image(bgImage, null, Modifier.matchParentSize().blur(store.bgImageBlur.dp), contentScale = ContentScale.Crop)
                content()
            }
        }
    }
}

/**
 * Read-only access to the current colours and the shared design tokens.
 */
object AppTheme {
    val colors: AppColors
        @Composable @ReadOnlyComposable get() = LocalAppColors.current

    object DesignTokens {
        val spacingXs = 4.dp
        val spacingSm = 6.dp
        val spacingDefault = 8.dp
        val spacingMd = 12.dp
        val spacingLg = 16.dp
        val spacingXl = 24.dp
        val radiusSm = 4.dp
        val shapeSm = RoundedCornerShape(radiusSm)
        val shapeDefault = RoundedCornerShape(8.dp)
        val dialogShape = RoundedCornerShape(12.dp)
        val strokeThin = 1.dp
        val strokeMedium = 1.5.dp
        val viewHeightXl = 48.dp
        val viewHeightMax = 56.dp
        val wideScreenMinWidth = 600.dp
        val sidePanelMaxWidth = 400.dp
        val responsiveColumnsReferenceWidth = 360.dp
        val arcoBlue6 = Color(0xFF165DFF)
    }
}
