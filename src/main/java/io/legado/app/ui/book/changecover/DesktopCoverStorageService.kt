/*
 * Keeps a copy of a picked cover image under the data folder's covers/, so the book keeps its cover
 * when the original file moves. Registered by main().
 */
package io.legado.app.ui.book.changecover

import io.legado.app.help.file.AppFilesDirs
import java.io.File

object DesktopCoverStorageService : CoverStorageService {
    override fun persistCover(srcPath: String, displayName: String): String? = runCatching {
        val src = File(srcPath)
        val name = displayName.replace(Regex("[\\\\/:*?\"<>|\\s]+"), "_") + "_" + System.currentTimeMillis() + "." + src.extension
        src.copyTo(File(File(AppFilesDirs.get().dataDir, "covers"), name)).path
    }.getOrNull()
}
