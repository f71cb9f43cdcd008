/*
 * WebDAV over OkHttp (PROPFIND, PUT, GET, MKCOL), and the backups kept on the WebDAV server and in
 * the local backup folder.
 */
package io.legado.app.help

import io.legado.app.exception.NoStackTraceException
import io.legado.app.help.config.AppConfigProviders
import io.legado.app.help.config.PreferenceProviders
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.help.file.AppFilesDirs
import io.legado.app.help.http.OkHttpClientProviders
import io.legado.app.help.http.newCallResponse
import io.legado.app.help.storage.Backup
import io.legado.app.help.storage.BackupFileOps
import io.legado.app.help.storage.DataStorageProviders
import io.legado.app.help.storage.RestoreShared
import kotlinx.coroutines.withContext
import okhttp3.Credentials
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.w3c.dom.Element
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import javax.xml.parsers.DocumentBuilderFactory

/** A WebDAV server reached at [rootUrl] (a folder URL) with basic authentication when [account] is set. */
class WebDav(rootUrl: String, private val account: String = "", private val password: String = "") {
    val rootUrl = rootUrl.trimEnd('/') + "/"

    data class RemoteFile(val name: String, val url: String, val size: Long, val lastModified: Long, val isDir: Boolean)

    private suspend fun call(url: String, method: String, body: okhttp3.RequestBody? = null, depth: String? = null): Response =
        OkHttpClientProviders.get().okHttpClient.newCallResponse {
            url(url)
            method(method, body)
            if (account.isNotEmpty()) header("Authorization", Credentials.basic(account, password))
            depth?.let { header("Depth", it) }
        }

    private suspend fun <R> expect(url: String, method: String, body: okhttp3.RequestBody? = null, depth: String? = null, ok: (Int) -> Boolean = { it in 200..299 }, read: (Response) -> R): R =
        call(url, method, body, depth).use { r ->
            if (!ok(r.code)) throw IOException("WebDAV $method ${r.code} $url")
            read(r)
        }

    /** The files of the folder [url] (default: the root). */
    suspend fun list(url: String = rootUrl): List<RemoteFile> {
        val propfind = """<?xml version="1.0"?><d:propfind xmlns:d="DAV:"><d:prop><d:getcontentlength/><d:getlastmodified/><d:resourcetype/></d:prop></d:propfind>"""
        val xml = expect(url, "PROPFIND", propfind.toRequestBody("application/xml".toMediaType()), "1") { it.body!!.string() }
        val self = url.toHttpUrl()
        val doc = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true; setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }.newDocumentBuilder().parse(xml.byteInputStream())
        val responses = doc.getElementsByTagNameNS("DAV:", "response")
        val dateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
        return (0 until responses.length).mapNotNull { i ->
            val e = responses.item(i) as Element
            fun text(tag: String) = e.getElementsByTagNameNS("DAV:", tag).item(0)?.textContent?.trim()
            val href = self.resolve(text("href") ?: return@mapNotNull null) ?: return@mapNotNull null
            if (href.encodedPath.trimEnd('/') == self.encodedPath.trimEnd('/')) return@mapNotNull null
            val isDir = e.getElementsByTagNameNS("DAV:", "collection").length > 0
            RemoteFile(
                href.pathSegments.lastOrNull { it.isNotEmpty() }.orEmpty(), href.toString(),
                text("getcontentlength")?.toLongOrNull() ?: 0, text("getlastmodified")?.let { runCatching { dateFormat.parse(it).time }.getOrNull() } ?: 0, isDir,
            )
        }
    }

    /** Creates the folder [url]; an existing one is fine. */
    suspend fun makeDir(url: String = rootUrl) = expect(url.trimEnd('/') + "/", "MKCOL", ok = { it in 200..299 || it == 405 }) { }

    suspend fun upload(url: String, file: File) = expect(url, "PUT", file.asRequestBody("application/octet-stream".toMediaType())) { }

    suspend fun download(url: String): ByteArray = expect(url, "GET") { it.body!!.bytes() }
}

/** The WebDAV settings in use: the backup folder is `<webDavUrl>/<webDavDir>/`. */
object AppWebDavShared {
    @Volatile
    var webDav: WebDav? = null
        private set

    /** Re-reads the settings and creates the backup folder on the server; no server when no URL is set. */
    suspend fun upConfig() {
        val c = AppConfigProviders.get()
        webDav = c.webDavUrl.takeIf { it.isNotBlank() }?.let {
            WebDav(it.trimEnd('/') + "/" + c.webDavDir.trim('/').ifEmpty { "reader" }, c.webDavAccount, c.webDavPassword)
        }
        webDav?.makeDir()
    }

    fun requireWebDav(): WebDav = webDav ?: throw NoStackTraceException("No WebDAV server is set")
}

object AppWebDav {
    /** Backs up into the folder [path] and, when a WebDAV server is set, uploads the backup there. */
    suspend fun backUpWebDav(path: String) {
        val zip = backupToLocalDir(path)
        AppWebDavShared.upConfig()
        AppWebDavShared.webDav?.let { it.upload(it.rootUrl + zip.name, zip) }
    }

    /** Writes a backup into the folder [path]; returns it. */
    suspend fun backupToLocalDir(path: String): File = withContext(ioDispatcher) {
        val zip = Backup.backup()
        val target = File(path, zip.name)
        BackupFileOps.copyFile(zip.path, target.path)
        zip.delete()
        target
    }

    /** Restores the newest backup of the local backup folder. */
    suspend fun restoreLocalBackup() {
        val dir = PreferenceProviders.get().getStringOrNull("backupUri")?.takeIf { it.isNotBlank() }
            ?: DataStorageProviders.get().defaultBackupDir
        val zip = File(dir).listFiles { f -> f.name.startsWith("backup") && f.name.endsWith(".zip") }?.maxByOrNull { it.name }
            ?: throw NoStackTraceException("No backup in $dir")
        if (!RestoreShared.restoreFromZip(zip.path)) throw NoStackTraceException("Could not restore ${zip.name}")
    }

    /** Names of the backups on the WebDAV server, newest first. */
    suspend fun getBackupNames(): List<String> {
        AppWebDavShared.upConfig()
        return AppWebDavShared.requireWebDav().list().filter { !it.isDir && it.name.startsWith("backup") && it.name.endsWith(".zip") }
            .map { it.name }.sortedDescending()
    }

    suspend fun restoreWebDavBackupByName(name: String) {
        val webDav = AppWebDavShared.requireWebDav()
        val file = File(AppFilesDirs.get().cacheDir, name.substringAfterLast('/').substringAfterLast('\\'))
        file.writeBytes(webDav.download(webDav.rootUrl + name))
        try {
            if (!RestoreShared.restoreFromZip(file.path)) throw NoStackTraceException("Could not restore $name")
        } finally {
            file.delete()
        }
    }
}
