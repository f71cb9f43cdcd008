/*
 * A source's URL rule made into a request: `<a,b,c>` picks by page, `{{key}}`/`{{page}}`/`{{js}}`
 * fill in, `@js:`/`<js>` compute the whole URL, and `url,{"method","body","headers","charset"}`
 * sets the request. Headers start from the source's header rule; cookies come from the shared client.
 */
package io.legado.app.model.analyzeRule

import io.legado.app.data.entities.BaseSource
import io.legado.app.data.entities.BookChapter
import io.legado.app.help.http.OkHttpClientProviders
import io.legado.app.help.http.newCallResponse
import kotlinx.coroutines.ensureActive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.net.URLEncoder
import java.nio.charset.Charset
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * url is the URL OkHttp last requested, so it reflects any redirects; body is the decoded text.
 */
class StrResponse(val url: String, val body: String)

/**
 * init fixes url, method, body, charset and headers once; response() only reads them.
 */
class AnalyzeUrlCore(
    mUrl: String,
    val key: String? = null,
    val page: Int? = null,
    baseUrl: String? = null,
    val source: BaseSource? = null,
    val ruleData: Any? = null,
    chapter: BookChapter? = null,
    private val coroutineContext: CoroutineContext = EmptyCoroutineContext,
) {
    var url: String
        private set
    var method = "GET"
        private set
    var body: String? = null
        private set
    var charset: String? = null
        private set
    /**
     * Insertion-ordered; the source's headers go in first, and option headers with the same name
     * replace them.
     */
    val headers = LinkedHashMap<String, String>()
    private val rule = AnalyzeRule(ruleData, source).setContent(null, baseUrl ?: source?.key).also { it.chapter = chapter }

    init {
        // The page pick needs a comma inside the brackets, so `<js>` is left alone; with
        // `<1,2,3>`, page 2 gives 2 and page 5 gives 3, because pages past the list keep the last
        // item.
        var u = mUrl.trim()
        page?.let { p ->
            u = Regex("<([^<>]*,[^<>]*)>").replace(u) { m -> m.groupValues[1].split(',').let { it[minOf(p, it.size) - 1].trim() } }
        }
        when {
            // Runs before the options are split off, so the script may return a URL carrying its
            // own `,{...}` options.
            u.startsWith("@js:", true) -> u = AnalyzeRule.str(rule.evalJS(u.substring(4), null, vars))
            u.startsWith("<js>", true) -> u = AnalyzeRule.str(rule.evalJS(u.substring(4).substringBeforeLast("</js>"), null, vars))
        }
        source?.let { s -> parseHeaders(s.header)?.let { headers.putAll(it) } }
        // The first `,{` splits the URL from its options; i > 0 keeps a rule that starts with `,{`
        // whole.
        val i = u.indexOf(",{")
        if (i > 0) {
            // options are read before the templates fill in, so a key cannot break their JSON
            val raw = u.substring(i + 1)
            // When neither parse gives a map, opts is null: the URL is still cut at i, but no
            // option applies.
            val opts = (AnalyzeRule.parseJson(raw) ?: AnalyzeRule.parseJson(fill(raw, false))) as? Map<*, *>
            u = u.substring(0, i)
            // Charset is read before the body is filled, so the key in a form body is
            // percent-encoded in that charset.
            opts?.get("charset")?.let { charset = it.toString() }
            opts?.get("method")?.let { method = it.toString().uppercase() }
            // A string body not starting with { or [ counts as a form and gets its key
            // percent-encoded; a JSON string, or a non-string body turned into JSON first, gets
            // the key as is.
            opts?.get("body")?.let { b ->
                body = if (b is String) fill(b, !b.trimStart().startsWith("{") && !b.trimStart().startsWith("[")) else fill(AnalyzeRule.toJson(b), false)
            }
            parseHeaders(opts?.get("headers"))?.let { h -> h.forEach { (k, v) -> headers[k] = fill(v, false) } }
        }
        url = rule.absoluteUrl(fill(u, true))
    }

    private val vars get() = mapOf("key" to key, "page" to page)

    /** `{{key}}`, `{{page}}` and `{{js}}`; the key is percent-encoded (in the request charset) where it goes into a URL or form. */
    private fun fill(text: String, encodeKey: Boolean): String = Regex("\\{\\{([\\s\\S]*?)}}").replace(text) { m ->
        when (val x = m.groupValues[1].trim()) {
            "key" -> if (encodeKey) URLEncoder.encode(key.orEmpty(), charset ?: "UTF-8") else key.orEmpty()
            "page" -> page?.toString().orEmpty()
            else -> AnalyzeRule.str(rule.evalJS(x, null, vars))
        }
    }

    /**
     * A blank string, a value of any other type, or JSON that is not an object gives null, so the
     * caller adds nothing.
     */
    private fun parseHeaders(h: Any?): Map<String, String>? = when (h) {
        null -> null
        is Map<*, *> -> h.entries.associate { it.key.toString() to it.value.toString() }
        is String -> h.takeIf { it.isNotBlank() }?.let { s ->
            val json = if (s.startsWith("@js:") || s.startsWith("<js>")) {
                AnalyzeRule.str(rule.evalJS(s.removePrefix("@js:").removePrefix("<js>").removeSuffix("</js>")))
            } else s
            parseHeaders(AnalyzeRule.parseJson(json) as? Map<*, *>)
        }
        else -> null
    }

    private suspend fun response(): Response {
        coroutineContext.ensureActive()
        val response = OkHttpClientProviders.get().okHttpClient.newCallResponse {
            url(url)
            headers.forEach { (k, v) -> header(k, v) }
            // Any other method sends no body; the type follows the first non-blank character, so
            // a=1&b=2 goes as a form and {"a":1} goes as JSON with the charset, UTF-8 by default.
            if (method == "POST") {
                val b = body.orEmpty()
                val type = if (b.trimStart().startsWith("{") || b.trimStart().startsWith("["))
                    "application/json; charset=${charset ?: "utf-8"}" else "application/x-www-form-urlencoded"
                post(b.toByteArray(Charset.forName(charset ?: "UTF-8")).toRequestBody(type.toMediaType()))
            }
        }
        // The response is closed before throwing so its connection is released; callers get an
        // IOException with the status code and URL.
        if (!response.isSuccessful) {
            response.close()
            throw IOException("HTTP ${response.code} $url")
        }
        return response
    }

    /**
     * The charset comes from the options, then the Content-Type header, then a charset= found in
     * the first 1024 bytes read as ISO-8859-1. That encoding maps each byte to one character, so
     * the markup is readable whatever the real encoding is. An unknown name falls back to UTF-8.
     */
    suspend fun getStrResponseAwait(): StrResponse = response().use { r ->
        val bytes = r.body!!.bytes()
        val cs = charset ?: r.body!!.contentType()?.charset()?.name()
            ?: Regex("charset=[\"']?([\\w-]+)", RegexOption.IGNORE_CASE).find(String(bytes, 0, minOf(bytes.size, 1024), Charsets.ISO_8859_1))?.groupValues?.get(1)
        StrResponse(r.request.url.toString(), String(bytes, runCatching { Charset.forName(cs ?: "UTF-8") }.getOrDefault(Charsets.UTF_8)))
    }

    suspend fun getByteArrayAwait(): ByteArray = response().use { it.body!!.bytes() }
}
