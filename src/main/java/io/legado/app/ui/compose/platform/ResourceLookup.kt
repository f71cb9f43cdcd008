/*
 * Looks resources up by their name, for code that holds a resource key as text.
 */
package io.legado.app.ui.compose.platform

import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.runBlocking
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.allDrawableResources
import legado.ui.generated.resources.allStringResources
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.getString

fun findDrawableResource(key: String): DrawableResource? = Res.allDrawableResources[key]

fun findStringResource(key: String): StringResource? = Res.allStringResources[key]

/** The string for [key] outside composition; the key itself when there is none. */
fun syncGetString(key: String): String =
    findStringResource(key)?.let { runCatching { runBlocking { getString(it) } }.getOrNull() } ?: key

/** Named palette colours; an unknown name is transparent. */
fun resolvePaletteColor(key: String, isDark: Boolean): Color = when (key) {
    "btn_bg" -> if (isDark) Color(0x33FFFFFF) else Color(0x1A000000)
    else -> Color.Transparent
}
