/*
 * Background image picking for the theme customizing dialog.
 */
package io.legado.app.ui.config

import io.legado.app.help.config.PreferenceProvider
import io.legado.app.model.commitBackgroundImage
import io.legado.app.model.keepImageCopy
import io.legado.app.ui.root.FileFilter
import io.legado.app.ui.root.PlatformServiceProviders

/** An image file the user picks, or null. */
internal fun selectSourcePath(): String? = PlatformServiceProviders.get().files.pickFile(FileFilter.images)

/** Keeps a copy of the picked background image and stores it with [blur]; its path, or null when it could not be copied. */
internal fun importBgImage(src: String, isNight: Boolean, prefs: PreferenceProvider, blur: Int): String? =
    runCatching { keepImageCopy(src, if (isNight) "bg_night" else "bg").also { commitBackgroundImage(prefs, isNight, it, blur) } }.getOrNull()
