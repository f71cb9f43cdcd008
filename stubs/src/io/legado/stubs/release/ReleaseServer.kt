/*
 * Stands in for the project's release server that the update check asks (About → check update): a
 * small HTTP server on this machine answering GET /releases/latest with a JSON release note (tag_name,
 * body, html_url, assets[name, browser_download_url]), the release page and the asset download.
 * Start: java -cp <runtime class path> io.legado.stubs.release.ReleaseServerKt [port] (8662);
 * the program's default update address (setting "updateUrl") is http://localhost:8662/releases/latest.
 * Settings (system properties): release.version (1.1.0), release.host (localhost).
 */
package io.legado.stubs.release

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class ReleaseServer(private val version: String = System.getProperty("release.version", "1.1.0")) {
    private var server: HttpServer? = null

    /** Starts on [port] (0: any free one) and returns the base address. */
    fun start(port: Int): String {
        val s = HttpServer.create(InetSocketAddress(System.getProperty("release.host", "localhost"), port), 0)
        val base = "http://${System.getProperty("release.host", "localhost")}:${s.address.port}/releases"
        val asset = "legado-desktop-$version.zip"
        s.createContext("/releases") { ex ->
            val path = ex.requestURI.path
            val (type, body) = when (path) {
                "/releases/latest" -> "application/json" to """{"tag_name":"$version","name":"$version","html_url":"$base/$version",""" +
                    """"body":"## $version\n- Faster start\n- Fixes in the reader","assets":[{"name":"$asset","browser_download_url":"$base/download/$asset"}]}"""
                "/releases/$version" -> "text/html" to "<html><body><h1>Release $version</h1></body></html>"
                "/releases/download/$asset" -> "application/zip" to "release $version"
                else -> "text/plain" to ""
            }
            val bytes = body.toByteArray()
            ex.responseHeaders.add("Content-Type", "$type; charset=utf-8")
            ex.sendResponseHeaders(if (body.isEmpty()) 404 else 200, bytes.size.toLong().takeIf { it > 0 } ?: -1)
            ex.responseBody.use { it.write(bytes) }
        }
        s.start()
        server = s
        return base
    }

    fun stop() = server?.stop(0)
}

fun main(args: Array<String>) {
    val base = ReleaseServer().start(args.firstOrNull()?.toIntOrNull() ?: 8662)
    println("Release server at $base/latest")
}
