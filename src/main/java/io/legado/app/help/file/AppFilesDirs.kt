package io.legado.app.help.file

import io.legado.app.utils.ProviderRegistry
import java.io.File

/**
 * The program's folders under one root: the system property `legado.home`, else ~/.legado-desktop.
 * Each folder is created when first asked for.
 */
class AppFilesDirs(val root: File) {
    val dataDir get() = dir("data")
    val cacheDir get() = dir("cache")
    val booksDir get() = dir("books")
    val backupDir get() = dir("backups")
    val crashDir get() = dir("crash")

    private fun dir(name: String) = File(root, name).apply { mkdirs() }

    companion object : ProviderRegistry<AppFilesDirs>({ AppFilesDirs(appHome()) })
}

fun appHome(): File = System.getProperty("legado.home")?.takeIf { it.isNotBlank() }?.let(::File)
    ?: File(System.getProperty("user.home"), ".legado-desktop")
