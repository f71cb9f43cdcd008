package io.legado.app.ui.config

import io.legado.app.data.AppDatabase
import io.legado.app.data.AppDbProviders
import io.legado.app.help.config.installBaseProviders
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/** A fresh program home with its settings and database. */
class TestHome : AutoCloseable {
    val dir: File = Files.createTempDirectory("legado-cfg").toFile()
    val db: AppDatabase

    init {
        System.setProperty("legado.home", dir.path)
        installBaseProviders()
        db = AppDatabase.create(File(dir, "legado.db"))
        AppDbProviders.register(db)
    }

    override fun close() {
        // The database stays open: work a test started may still be finishing on another thread, and
        // closing the native driver under it can crash the test JVM.
        dir.deleteRecursively()
    }
}

fun freePort(): Int = ServerSocket(0).use { it.localPort }

/** The WebDAV stand-in of stubs/webdav on a free port; its URL. */
class WebDavServer : AutoCloseable {
    private val dir = Files.createTempDirectory("legado-dav").toFile()
    val url: String = ProcessBuilder("sh", "stubs/webdav/start.sh", freePort().toString(), dir.path).redirectErrorStream(true).start()
        .let { p -> p.inputStream.bufferedReader().readText().trim().lines().last().also { p.waitFor(20, TimeUnit.SECONDS) } }

    override fun close() {
        File(dir, "lighttpd.pid").takeIf { it.isFile }?.readText()?.trim()?.let { ProcessBuilder("kill", it).start().waitFor() }
        dir.deleteRecursively()
    }
}
