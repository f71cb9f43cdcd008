/*
 * Images the settings keep (default covers, welcome and background images): copies of them live
 * under the data folder and are deleted when no setting names them any more.
 */
package io.legado.app.model

import io.legado.app.help.config.PreferenceProvider
import io.legado.app.help.config.PreferenceProviders
import io.legado.app.help.file.AppFilesDirs
import io.legado.app.utils.KS_JSON
import java.io.File

private val imageKeys = listOf("welcomeImagePath", "welcomeImagePathDark", "backgroundImage", "backgroundImageNight")
private val coverKeys = listOf("defaultCover", "defaultCoverDark")

/** Copies [src] into the data folder's [folder]; returns the copy's path. */
fun keepImageCopy(src: String, folder: String): String {
    val dir = File(AppFilesDirs.get().dataDir, folder).apply { mkdirs() }
    val copy = File(dir, "${System.currentTimeMillis()}.${File(src).extension.ifEmpty { "img" }}")
    File(src).copyTo(copy, overwrite = true)
    return copy.path
}

/**
 * Deletes the image at [path] when it is one of the program's own copies and no image setting other
 * than [oldKeyForReuse] (the key it was just removed from) still names it.
 */
fun deleteImageIfUnreferenced(path: String, isImage: Boolean, oldKeyForReuse: String? = null) {
    val file = File(path).absoluteFile
    if (!isImage || !file.isFile || !file.path.startsWith(AppFilesDirs.get().dataDir.absolutePath)) return
    val prefs = PreferenceProviders.get()
    val named = imageKeys.filter { it != oldKeyForReuse }.mapNotNull { prefs.getStringOrNull(it) } +
        coverKeys.filter { it != oldKeyForReuse }.flatMap { BookCoverShared.listDefaultCovers(prefs, it) }
    if (named.none { File(it).absoluteFile == file }) file.delete()
}

/** Stores [path] (or none) as the day or night background image with its blur radius. */
fun commitBackgroundImage(prefs: PreferenceProvider, isNight: Boolean, path: String?, blur: Int) {
    val key = if (isNight) "backgroundImageNight" else "backgroundImage"
    val old = prefs.getStringOrNull(key)
    prefs.putString(key, path)
    prefs.putInt(if (isNight) "backgroundImageNightBlurring" else "backgroundImageBlurring", blur)
    if (old != null && old != path) deleteImageIfUnreferenced(old, true, key)
}

/** Adds a copy of the image [src] to the default covers under [key]. */
fun addDefaultCover(prefs: PreferenceProvider, key: String, src: String) =
    prefs.putString(key, KS_JSON.encodeToString(BookCoverShared.listDefaultCovers(prefs, key) + keepImageCopy(src, "covers")))

fun removeDefaultCover(prefs: PreferenceProvider, key: String, path: String) {
    prefs.putString(key, KS_JSON.encodeToString(BookCoverShared.listDefaultCovers(prefs, key) - path))
    deleteImageIfUnreferenced(path, true, key)
}
