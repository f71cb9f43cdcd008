package io.legado.app.ui.route

import io.legado.app.ui.root.FileFilter
import io.legado.app.ui.root.PlatformServiceProviders

import kotlin.collections.listOf

/**
 * Opens the file picker and returns the path of a ZIP file selected
 * by the user.
 *
 * @return Path of the selected file, or `null` if nothing was picked.
 */
internal suspend fun pickZipFile(): String? =
    PlatformServiceProviders.get().files.pickFile(
        FileFilter(
            extensions = listOf("zip"),
        ),
    )
