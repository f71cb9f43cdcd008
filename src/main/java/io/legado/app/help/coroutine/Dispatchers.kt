/*
 * Names the IO dispatcher the app shares and offers an app-wide scope for background jobs that no
 * screen cancels. Failures other than cancellation are logged through AppLog.
 */
package io.legado.app.help.coroutine

import io.legado.app.constant.AppLog
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

val ioDispatcher: CoroutineDispatcher = Dispatchers.IO

/** Same dispatcher under the name a few callers use. */
@get:JvmName("ioDispatcherAlias")
val IoDispatcher: CoroutineDispatcher get() = ioDispatcher

/** Fire-and-forget work that outlives any screen. */
object Coroutine {
    /**
     * SupervisorJob keeps one failed job from cancelling the scope and the jobs running beside it.
     */
    private val scope = CoroutineScope(SupervisorJob() + ioDispatcher)

    fun <T> async(block: suspend CoroutineScope.() -> T): Deferred<T> =
        scope.async(block = block).also { d ->
            d.invokeOnCompletion { e -> if (e != null && e !is CancellationException) AppLog.put(e.toString(), e) }
        }
}
