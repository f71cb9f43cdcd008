package io.legado.app.help

import java.io.File

object FileUtilsCommon {
    /** Deletes a file or a folder with everything in it. */
    fun delete(file: File): Boolean = file.deleteRecursively()
}
