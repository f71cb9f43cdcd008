/*
 * Defines the Toaster contract and a desktop toaster that keeps up to three messages in a
 * StateFlow, each removed by its own timed coroutine; ToastHost draws that flow.
 */
package io.legado.app.help.toast

import io.legado.app.utils.ProviderRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicLong

interface Toaster {
    fun toast(text: CharSequence?)
}

object Toasters : ProviderRegistry<Toaster>({ DesktopToaster })

/** Keeps the messages on screen in [toasts]; each leaves after [SHOW_MILLIS]. */
object DesktopToaster : Toaster {
    data class Toast(val id: Long, val text: String)

    const val SHOW_MILLIS = 2000L
    private val ids = AtomicLong()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val _toasts = MutableStateFlow<List<Toast>>(emptyList())
    val toasts: StateFlow<List<Toast>> = _toasts

    override fun toast(text: CharSequence?) {
        // Null, empty and whitespace-only text is ignored.
        if (text.isNullOrBlank()) return
        // The id from the atomic counter tells apart toasts with equal text, so the removal filter
        // drops only this one.
        val t = Toast(ids.incrementAndGet(), text.toString())
        // A fourth toast pushes out the oldest; that toast's pending removal later finds nothing
        // to filter.
        _toasts.update { (it + t).takeLast(3) }
        scope.launch {
            delay(SHOW_MILLIS)
            _toasts.update { list -> list.filter { it.id != t.id } }
        }
    }
}
