/*
 * Small shared helpers: time and duration text, string splitting, URL checks, stream reading,
 * plain text lines from a parsed HTML element, and a flow throttle that keeps only the newest
 * value.
 */
package io.legado.app.utils

import com.fleeksoft.ksoup.nodes.Element
import com.fleeksoft.ksoup.nodes.Node
import com.fleeksoft.ksoup.nodes.TextNode
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun systemCurrentTimeMillis(): Long = System.currentTimeMillis()

fun format(format: String, vararg args: Any?): String = java.lang.String.format(format, *args)

/** "HH:mm" of an epoch-millis time. */
fun Long.formatTimeOfDay(): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(this))

/** Milliseconds as "m:ss", or "h:mm:ss" from one hour on. */
fun Long.toDurationTime(): String {
    // Negative input counts as zero; 3_725_000 ms is 3725 s, shown as "1:02:05", while 59_000 ms
    // shows as "0:59".
    val s = coerceAtLeast(0) / 1000
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

fun Int.toDurationTime(): String = toLong().toDurationTime()

val Throwable.stackTraceStr: String get() = stackTraceToString()

fun String.splitNotBlank(vararg delimiter: String): Array<String> =
    split(*delimiter).map { it.trim() }.filter { it.isNotEmpty() }.toTypedArray()

fun String?.isAbsUrl(): Boolean =
    this != null && (startsWith("http://", true) || startsWith("https://", true))

fun InputStream.readAllAndClose(): ByteArray = use { it.readBytes() }

/** The element's text as lines: block elements and <br> break lines; blank lines are dropped. */
fun Element.textArray(): List<String> {
    val sb = StringBuilder()
    fun walk(n: Node) {
        when (n) {
            is TextNode -> sb.append(n.text())
            is Element -> {
                // A newline before and after each block or <br> keeps neighbouring blocks apart;
                // the extra empty lines this makes are removed at the end.
                val br = n.isBlock() || n.normalName() == "br"
                if (br) sb.append('\n')
                n.childNodes().forEach(::walk)
                if (br) sb.append('\n')
            }
            else -> n.childNodes().forEach(::walk)
        }
    }
    walk(this)
    return sb.lines().map { it.trim() }.filter { it.isNotEmpty() }
}

/** Emits the first value at once, then at most the latest value once per [periodMillis]. */
fun <T> Flow<T>.throttleLatest(periodMillis: Long): Flow<T> = channelFlow {
    var last = 0L
    // collectLatest cancels a pending delay when a newer value arrives, so after the wait only the
    // newest value is sent. Because last starts at 0, the first wait is negative and the first
    // value goes out at once.
    collectLatest {
        val wait = last + periodMillis - System.currentTimeMillis()
        if (wait > 0) delay(wait)
        send(it)
        last = System.currentTimeMillis()
    }
}
