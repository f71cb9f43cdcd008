/*
 * The web service: an HTTP server on this machine serving the web page files and the bookshelf as
 * JSON (GET /getBookshelf). The port comes from the setting "webPort".
 */
package io.legado.app.web

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.legado.app.constant.AppLog
import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Book
import io.legado.app.help.config.PreferenceProviders
import io.legado.app.utils.KS_JSON
import io.legado.app.web.utils.WebAssetSources
import io.legado.app.web.utils.registerComposeWebAssetSource
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface

object WebService {
    const val DEFAULT_PORT = 1122
    /**
     * Holds the running server, or null; start and stop are synchronized, so it is only swapped
     * under the object's lock.
     */
    private var server: HttpServer? = null

    /**
     * Content types by file extension; any other extension is served as application/octet-stream.
     */
    private val types = mapOf("html" to "text/html", "js" to "text/javascript", "css" to "text/css", "json" to "application/json",
        "png" to "image/png", "svg" to "image/svg+xml", "ico" to "image/x-icon")

    /** Starts the server (again) and returns its address. */
    @Synchronized
    fun start(port: Int = PreferenceProviders.get().getInt("webPort", DEFAULT_PORT)): String {
        // Any earlier server is stopped first, so calling start again restarts the service on the
        // new port.
        stop()
        // WebAssetSources has no fallback, so get() in handle would fail without this
        // registration.
        if (WebAssetSources.getOrNull() == null) registerComposeWebAssetSource()
        server = HttpServer.create(InetSocketAddress(port), 0).apply {
            // The exchange is closed in finally, so even a failing request ends its response.
            createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
            start()
        }
        return "http://${hostAddress()}:$port"
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    /**
     * Errors are logged and swallowed here; the context handler still closes the exchange.
     */
    private fun handle(ex: HttpExchange) = runCatching {
        val path = ex.requestURI.path
        if (path == "/getBookshelf") {
            // runBlocking holds the server thread until the database query returns.
            val books = runBlocking { AppDbProviders.get().bookDao.all() }
            return@runCatching send(ex, 200, KS_JSON.encodeToString(ListSerializer(Book.serializer()), books).toByteArray(), "application/json")
        }
        val file = path.trimStart('/').ifEmpty { "index.html" }
        // Paths containing ".." are refused, and any read failure counts as missing; both give a
        // 404. An empty path maps to web/index.html.
        val bytes = if (".." in file) null else runCatching { runBlocking { WebAssetSources.get().read("web/$file") } }.getOrNull()
        if (bytes == null) send(ex, 404, "Not found".toByteArray(), "text/plain")
        else send(ex, 200, bytes, types[file.substringAfterLast('.')] ?: "application/octet-stream")
    }.onFailure { AppLog.put("Web service: ${it.message}", it) }

    private fun send(ex: HttpExchange, code: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        // The body length is sent ahead, so exactly bytes.size bytes must follow.
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    /** This machine's address on its local network, else localhost. */
    private fun hostAddress(): String = runCatching {
        NetworkInterface.getNetworkInterfaces().asSequence().filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.asSequence() }.firstOrNull { it is Inet4Address && it.isSiteLocalAddress }?.hostAddress
    }.getOrNull() ?: "localhost"
}
