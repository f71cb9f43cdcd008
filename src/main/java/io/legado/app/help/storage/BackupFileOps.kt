package io.legado.app.help.storage

import java.io.File

/** Plain file operations on local paths, shared by backup, restore and imports. */
object BackupFileOps {
    fun readText(path: String): String = File(path).readText()

    fun copyFile(from: String, to: String) {
        File(to).parentFile?.mkdirs()
        File(from).copyTo(File(to), overwrite = true)
    }

    fun delete(path: String): Boolean = File(path).let { if (it.isDirectory) it.deleteRecursively() else it.delete() }
}
