package io.legado.app.help.source

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.ConcurrentHashMap

/**
 * Where a source's verification code or browser result waits for the user: the rule engine asks
 * with [awaitResult] after posting its UI request; the dialog or the browser answers with
 * [setResult] and [notifyResultArrived]; login pages end with [notifyLoginFinished].
 */
object SourceVerificationHelpShared {
    private val results = ConcurrentHashMap<String, String>()
    private val waiters = ConcurrentHashMap<String, CompletableDeferred<Unit>>()

    fun getResult(key: String): String? = results[key]

    fun setResult(key: String, value: String) {
        results[key] = value
    }

    fun notifyResultArrived(key: String) {
        waiters.remove(key)?.complete(Unit)
    }

    fun notifyLoginFinished(key: String) = notifyResultArrived(key)

    /** Clears the last result of [key], then waits for the next one; null when none came in time. */
    suspend fun awaitResult(key: String, timeoutMillis: Long = 5 * 60_000L): String? {
        results.remove(key)
        val waiter = waiters.getOrPut(key) { CompletableDeferred() }
        withTimeoutOrNull(timeoutMillis) { waiter.await() }
        return results.remove(key)
    }
}
