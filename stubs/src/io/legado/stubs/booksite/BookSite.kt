/*
 * Stands in for a web-novel site that book sources read: a small HTTP server on this machine that
 * answers from stubs/booksite/catalogue.json (search, explore JSON, book page, table of contents,
 * chapters, paragraph review counts, covers, a captcha page) and serves stubs/booksite/booksource.json
 * with its own address put in place of the BOOKSITE placeholder. Its manga, audio and video books
 * (generated PNG pages, a short WAV, a stand-in video) come through /mediasource.json, one source
 * per kind; the text source's search leaves them out.
 * Start: java -cp <runtime class path> io.legado.stubs.booksite.BookSiteKt [port]
 * Settings (system properties): booksite.port (8660), booksite.host (localhost), booksite.dir (stubs/booksite).
 */
package io.legado.stubs.booksite

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random

class BookSite(private val dir: File = File(System.getProperty("booksite.dir", "stubs/booksite"))) {
    private class Chapter(val title: String, val text: List<String>, val locked: Boolean)
    private class Book(val o: JsonObject) {
        val id = o["id"]!!.jsonPrimitive.int
        fun s(k: String) = o[k]!!.jsonPrimitive.content
        val chapters = o["chapters"]!!.jsonArray.map { c ->
            val o = c.jsonObject
            Chapter(o["title"]!!.jsonPrimitive.content, o["text"]!!.jsonArray.map { it.jsonPrimitive.content }, o["locked"] != null)
        }
    }

    private val books = Json.parseToJsonElement(File(dir, "catalogue.json").readText()).jsonArray.map { Book(it.jsonObject) }
    private var server: HttpServer? = null
    lateinit var address: String
        private set

    /** The code the captcha image shows; empty until the image is loaded. */
    @Volatile
    var captcha = ""
        private set

    /** Starts on [port] of the loopback interface (0 takes a free one) and returns the site's address. */
    fun start(port: Int): String {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { ex -> ex.use { runCatching { route(it) }.onFailure { e -> send(it, 500, e.toString()) } } }
        s.start()
        server = s
        address = "http://${System.getProperty("booksite.host", "localhost")}:${s.address.port}"
        return address
    }

    fun stop() = server?.stop(0)

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path.trimEnd('/')
        val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val page = q["page"]?.toIntOrNull() ?: 1
        val parts = path.split('/').drop(1)
        fun book() = books.firstOrNull { it.id == parts[1].removeSuffix(".png").toIntOrNull() }
        when {
            path == "/booksource.json" ->
                send(ex, 200, File(dir, "booksource.json").readText().replace("http://BOOKSITE", address), "application/json")
            path == "/search" -> {
                val key = q["key"].orEmpty()
                // Any page after the first gets no hits, so a source that asks for further search
                // pages always ends at page one.
                val hits = if (page > 1 || key.isBlank()) emptyList() else books.filter {
                    (key in it.s("name") || key in it.s("author")) && it.s("kind") == (q["kind"] ?: it.s("kind").takeIf { k -> k !in media.values })
                }
                send(ex, 200, html("搜索 $key", hits.joinToString("") { b ->
                    "<div class=\"book\"><a class=\"name\" href=\"/book/${b.id}\">${b.s("name")}</a>" +
                        "<span class=\"author\">${b.s("author")}</span><span class=\"kind\">${b.s("kind")}</span>" +
                        "<img src=\"/cover/${b.id}.png\"><p class=\"intro\">${b.s("intro")}</p>" +
                        "<span class=\"last\">${b.chapters.last().title}</span></div>"
                }))
            }
            path == "/mediasource.json" -> {
                val base = Json.parseToJsonElement(File(dir, "booksource.json").readText().replace("http://BOOKSITE", address)).jsonArray[0].jsonObject
                send(ex, 200, JsonArray(media.map { (type, kind) ->
                    JsonObject(base + mapOf("bookSourceUrl" to JsonPrimitive("$address/$type"), "bookSourceName" to JsonPrimitive("本机$kind"),
                        "bookSourceType" to JsonPrimitive(type), "searchUrl" to JsonPrimitive("/search?key={{key}}&page={{page}}&kind=$kind"),
                        "exploreUrl" to JsonPrimitive("$kind::/explore/$kind?page={{page}}")))
                }).toString(), "application/json")
            }
            // Draws only the digits of the name on a fixed background, so /img/3-12.png shows 312.
            parts.size == 2 && parts[0] == "img" -> send(ex, 200, png(parts[1].filter(Char::isDigit), Color(200, 180, 120)), "image/png")
            // Every /audio/ path gets the same two-second tone, whatever name it asks for.
            parts.size == 2 && parts[0] == "audio" -> send(ex, 200, wav(2), "audio/wav")
            // Any /video/ path gets 64,000 zero bytes labelled video/mp4, not a playable file.
            parts.size == 2 && parts[0] == "video" -> send(ex, 200, ByteArray(64_000), "video/mp4")
            parts.size == 2 && parts[0] == "explore" -> {
                // Two books a page: page 2 drops the first two of that kind and shows the next
                // two, and a page past the end gives an empty list.
                val list = books.filter { it.s("kind") == URLDecoder.decode(parts[1], "UTF-8") }.drop((page - 1) * 2).take(2)
                send(ex, 200, buildJsonObject {
                    put("page", page)
                    put("books", JsonArray(list.map { b ->
                        buildJsonObject {
                            listOf("name", "author", "kind", "intro").forEach { put(it, b.s(it)) }
                            put("id", b.id); put("cover", "/cover/${b.id}.png"); put("last", b.chapters.last().title)
                        }
                    }))
                }.toString(), "application/json")
            }
            parts.size == 2 && parts[0] == "cover" -> book()?.let { send(ex, 200, png(it.id.toString(), Color((70 + it.id * 25) % 256, 90, 160)), "image/png") }
            parts.size == 2 && parts[0] == "book" -> book()?.let { b ->
                send(ex, 200, html(b.s("name"), "<div id=\"info\"><h1>${b.s("name")}</h1><p class=\"author\">作者：${b.s("author")}</p>" +
                    "<p class=\"kind\">${b.s("kind")}</p><p class=\"words\">${b.chapters.sumOf { c -> c.text.sumOf { it.length } }}</p>" +
                    "<img class=\"cover\" src=\"/cover/${b.id}.png\"><div class=\"intro\"><p>${b.s("intro")}</p></div>" +
                    "<p class=\"last\">${b.chapters.last().title}</p><a class=\"toc\" href=\"/book/${b.id}/toc\">目录</a></div>"))
            }
            parts.size == 3 && parts[0] == "book" && parts[2] == "toc" -> book()?.let { b ->
                send(ex, 200, html("目录", "<ul id=\"toc\">" + b.chapters.withIndex().joinToString("") { (i, c) ->
                    "<li><a href=\"/book/${b.id}/${i + 1}\">${c.title}</a></li>"
                } + "</ul>"))
            }
            parts.size == 3 && parts[0] == "book" -> book()?.let { b ->
                val c = b.chapters.getOrNull(parts[2].toInt() - 1) ?: return@let null
                val verified = ex.requestHeaders["Cookie"].orEmpty().any { "verified=1" in it }
                // a locked chapter shows a captcha until /verify took the code; the last paragraph carries
                // the site's own mark, which the source's regex removes
                val body = if (c.locked && !verified) "<p>本章需要验证码</p><img class=\"captcha\" src=\"/captcha.png\">"
                else c.text.joinToString("") { "<p>$it</p>" }.removeSuffix("</p>") + "（书站首发）</p>"
                send(ex, 200, html(c.title, "<h1>${c.title}</h1><div id=\"content\">$body</div>"))
            }
            parts.size == 4 && parts[0] == "book" && parts[3] == "reviews" -> book()?.let { b ->
                // paragraph number (1 = first paragraph) to review count
                val c = b.chapters.getOrNull(parts[2].toInt() - 1) ?: return@let null
                send(ex, 200, buildJsonObject {
                    c.text.indices.forEach { i -> put("${i + 1}", reviews("$path/${i + 1}", "").size) }
                }.toString(), "application/json")
            }
            parts.size >= 5 && parts[0] == "book" && parts[3] == "reviews" -> reviewApi(ex, path.split('/').take(6).joinToString("/"), parts, q)
            path == "/captcha.png" -> {
                // one code until the next /verify, however often the image is loaded
                if (captcha.isEmpty()) captcha = (1..4).joinToString("") { Random.nextInt(10).toString() }
                send(ex, 200, png(captcha, Color(230, 230, 220)), "image/png")
            }
            path == "/captcha" -> send(ex, 200, html("验证", "<img src=\"/captcha.png\"><form action=\"/verify\"><input name=\"code\"><button>确定</button></form>"))
            path == "/verify" -> {
                // The code is single-use: any /verify, right or wrong, clears it, so after a wrong
                // try the image must be loaded again to draw a new code.
                val ok = captcha.isNotEmpty() && q["code"] == captcha
                captcha = ""
                if (ok) ex.responseHeaders.add("Set-Cookie", "verified=1; Path=/")
                send(ex, if (ok) 200 else 403, html("验证", if (ok) "<p id=\"result\">验证成功</p>" else "<p id=\"result\">验证码错误</p>"))
            }
            else -> null
        } ?: send(ex, 404, "not found")
    }

    // paragraph reviews: GET list (page, sort 0 votes / 1 newest, reply = parent id), POST content (and reply) adds,
    // .../{id}/up, /down, /delete; each paragraph starts with (book id + paragraph - 1) % 4 reviews of the site's own
    private val posted = HashMap<String, MutableList<MutableMap<String, Any>>>()
    private val votes = HashMap<String, Int>()
    private val deleted = HashSet<String>()

    private fun reviews(key: String, reply: String): List<Map<String, Any>> = synchronized(posted) {
        // For key /book/3/2/reviews/4 the split gives book 3 at index 2 and paragraph 4 at index
        // 5, so it seeds (3 + 4 - 1) % 4 = 2 reviews; replies seed none.
        val n = if (reply.isEmpty()) key.split('/').let { (it[2].toInt() + it[5].toInt() - 1) % 4 } else 0
        val own = (1..n).map { k -> mutableMapOf<String, Any>("id" to "${key.replace('/', '-')}-$k", "userName" to "读者$k",
            "content" to "第${key.substringAfterLast('/')}段的第${k}条评论", "postTime" to "2024-01-0$k", "voteUpCount" to k, "reply" to "") }
        (own + posted[key].orEmpty()).filter { it["reply"] == reply && it["id"] !in deleted }
            .map { it + mapOf("voteUpCount" to (it["voteUpCount"] as Int) + (votes[it["id"]] ?: 0),
                "replyCount" to posted[key].orEmpty().count { r -> r["reply"] == it["id"] && r["id"] !in deleted }) }
    }

    private fun reviewApi(ex: HttpExchange, key: String, parts: List<String>, q: Map<String, String>) {
        val form = if (ex.requestMethod == "POST") ex.requestBody.readBytes().decodeToString().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") } else emptyMap()
        val id = parts.getOrNull(5)
        val out = synchronized(posted) {
            when {
                id != null && parts.getOrNull(6) == "delete" -> deleted.add(id)
                // Any id path that does not end in delete counts as a vote: up adds one,
                // everything else (down included) takes one off, and votes are kept for ids that
                // do not exist.
                id != null -> { votes[id] = (votes[id] ?: 0) + if (parts.getOrNull(6) == "up") 1 else -1; true }
                form["content"] != null -> posted.getOrPut(key) { ArrayList() }.add(mutableMapOf("id" to "p${deleted.size}-${System.nanoTime()}",
                    "userName" to "我", "content" to form.getValue("content"), "postTime" to "2024-02-01", "voteUpCount" to 0, "reply" to form["reply"].orEmpty()))
                else -> {
                    // sort=1 reverses the seeded-then-posted order, which puts the latest post
                    // first; any other value sorts by vote count, and each page holds ten.
                    val all = reviews(key, q["reply"].orEmpty()).let { l -> if (q["sort"] == "1") l.reversed() else l.sortedByDescending { it["voteUpCount"] as Int } }
                    val page = q["page"]?.toIntOrNull() ?: 1
                    return send(ex, 200, buildJsonObject {
                        put("total", all.size)
                        put("reviews", JsonArray(all.drop((page - 1) * 10).take(10).map { r ->
                            buildJsonObject { r.forEach { (k, v) -> if (v is Int) put(k, v) else put(k, v.toString()) } }
                        }))
                    }.toString(), "application/json")
                }
            }
        }
        send(ex, 200, "{\"ok\":$out}", "application/json")
    }

    private val media = mapOf(1 to "有声", 2 to "漫画", 4 to "视频")

    /** A 440 Hz tone, 8 kHz 8-bit mono. */
    private fun wav(seconds: Int): ByteArray {
        val n = 8000 * seconds
        return ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + n); put("WAVEfmt ".toByteArray()); putInt(16); putShort(1); putShort(1)
            putInt(8000); putInt(8000); putShort(1); putShort(8); put("data".toByteArray()); putInt(n)
            repeat(n) { put((128 + 60 * sin(it * 2 * PI * 440 / 8000)).toInt().toByte()) }
        }.array()
    }

    private fun html(title: String, body: String) =
        "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>$title</title></head><body>$body</body></html>"

    private fun send(ex: HttpExchange, code: Int, body: Any, type: String = "text/html") {
        val bytes = if (body is ByteArray) body else body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", if (type.startsWith("image")) type else "$type; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    /** Digits drawn as seven-segment strokes, so no font is needed. */
    private fun png(digits: String, bg: Color): ByteArray {
        val img = BufferedImage(24 + 30 * digits.length, 60, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = bg; g.fillRect(0, 0, img.width, img.height)
        g.color = Color.DARK_GRAY
        val segs = listOf(0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F)
        digits.forEachIndexed { i, ch ->
            val m = segs[ch - '0']; val x = 12 + 30 * i; val y = 10
            val r = listOf(intArrayOf(x, y, 18, 4), intArrayOf(x + 16, y, 4, 20), intArrayOf(x + 16, y + 18, 4, 22),
                intArrayOf(x, y + 36, 18, 4), intArrayOf(x, y + 18, 4, 22), intArrayOf(x, y, 4, 20), intArrayOf(x, y + 18, 18, 4))
            r.forEachIndexed { k, a -> if (m shr k and 1 == 1) g.fillRect(a[0], a[1], a[2], a[3]) }
        }
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }
}

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: System.getProperty("booksite.port", "8660").toInt()
    val address = BookSite().start(port)
    println("Book site at $address; import its source from $address/booksource.json")
}
