/*
 * Keeps the newest 100 entries in a StateFlow. put prepends one stamped with the current time,
 * drops the oldest beyond 100, prints the message and any stack trace to stderr, and may show a
 * toast; clear empties the list.
 */
package io.legado.app.constant

import io.legado.app.help.toast.Toasters
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/** In-memory app log (newest first) shown by the app-log dialog; entries also go to stderr. */
object AppLog {
    data class Entry(val time: Long, val message: String, val throwable: Throwable?)

    private const val MAX = 100
    private val _logs = MutableStateFlow<List<Entry>>(emptyList())
    val logs: StateFlow<List<Entry>> = _logs

    fun put(message: String?, throwable: Throwable? = null, toast: Boolean = false) {
        // A null message falls back to the throwable's text, or to an empty string when both are
        // null.
        val msg = message ?: throwable?.toString().orEmpty()
        _logs.update { (listOf(Entry(System.currentTimeMillis(), msg, throwable)) + it).take(MAX) }
        System.err.println(msg)
        throwable?.printStackTrace()
        if (toast) Toasters.getOrNull()?.toast(msg)
    }

    fun clear() {
        _logs.value = emptyList()
    }
}
