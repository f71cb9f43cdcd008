/*
 * The default covers the user picked (cover settings): image paths kept as a JSON array under the
 * "defaultCover" key (day) and "defaultCoverDark" (night). A book without its own cover gets one
 * of them, always the same for the same book.
 */
package io.legado.app.model

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import io.legado.app.help.config.PreferenceProvider
import io.legado.app.help.config.PreferenceProviders
import io.legado.app.utils.KS_JSON
import org.jetbrains.skia.Image
import java.io.File
import java.util.concurrent.ConcurrentHashMap

object BookCoverShared {
    private val decoded = ConcurrentHashMap<String, ImageBitmap>()

    fun listDefaultCovers(pref: PreferenceProvider, key: String): List<String> =
        pref.getStringOrNull(key)?.let { runCatching { KS_JSON.decodeFromString<List<String>>(it) }.getOrNull() }
            .orEmpty().filter { File(it).isFile }

    /** The default cover for [seed] (a book's name), or null when none is set or it cannot be read. */
    fun defaultCover(seed: String?, night: Boolean): ImageBitmap? {
        val pref = PreferenceProviders.getOrNull() ?: return null
        val covers = listDefaultCovers(pref, if (night) "defaultCoverDark" else "defaultCover")
            .ifEmpty { listDefaultCovers(pref, "defaultCover") }
        if (covers.isEmpty()) return null
        val path = covers[Math.floorMod(seed.hashCode(), covers.size)]
        return decoded[path] ?: runCatching {
            Image.makeFromEncoded(File(path).readBytes()).toComposeImageBitmap()
        }.getOrNull()?.also { decoded[path] = it }
    }
}
