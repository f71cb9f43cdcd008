/*
 * Imports waiting for their dialog. While one is pending the main screen stays hidden; the import
 * reads [pending], reads its source through readImportPayload(src) and calls [done] when finished.
 */
package io.legado.app.ui.association

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.net.URLDecoder

/**
 * [kind] names the import (bookSource, rssSource, replaceRule, txtTocRule, dictRule, httpTTS, theme,
 * readConfig, …; "localBook" for a book file, "auto" when the content decides); [src] is a URL, a
 * file: URI or the text itself.
 */
data class DeepLinkImport(val kind: String, val src: String)

object LegadoDeepLinkHandler {
    private val queue = ArrayDeque<DeepLinkImport>()
    private val _pending = MutableStateFlow<DeepLinkImport?>(null)
    val pending: StateFlow<DeepLinkImport?> = _pending.asStateFlow()

    /** legado://import/{kind}?src={src}; a plain http(s) URL imports whatever it holds. */
    fun handle(uri: String): Boolean {
        val scheme = uri.substringBefore(':').lowercase()
        when (scheme) {
            "http", "https" -> offer("auto", uri)
            "legado" -> {
                val path = uri.substringAfter("://").substringBefore('?').trim('/')
                val src = uri.substringAfter("src=", "").takeIf { it.isNotEmpty() } ?: return false
                val kind = path.substringAfter("import/", "").ifEmpty { "auto" }
                offer(kind, URLDecoder.decode(src, Charsets.UTF_8))
            }
            else -> return false
        }
        return true
    }

    fun offer(kind: String, src: String) = synchronized(queue) {
        queue.addLast(DeepLinkImport(kind, src))
        if (_pending.value == null) _pending.value = queue.first()
    }

    /** The import of [request] is over; the next waiting one, if any, comes up. */
    fun done(request: DeepLinkImport) = synchronized(queue) {
        queue.remove(request)
        _pending.value = queue.firstOrNull()
    }
}
