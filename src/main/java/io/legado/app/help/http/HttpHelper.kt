/*
 * The shared OkHttp client (cookies kept in memory per host, so each source's site keeps its own
 * session) and the suspend call helpers the rule engine and loaders use.
 */
package io.legado.app.help.http

import io.legado.app.utils.ProviderRegistry
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

object CookieStore : CookieJar {
    private val cookies = ConcurrentHashMap<String, MutableMap<String, Cookie>>()

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val map = this.cookies.getOrPut(url.host) { ConcurrentHashMap() }
        cookies.forEach { map[it.name] = it }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        return cookies[url.host]?.values?.filter { it.expiresAt > now && it.matches(url) }.orEmpty()
    }
}

class HttpClients(val okHttpClient: OkHttpClient)

/** The shared client; built on first use unless start-up registers another. */
object OkHttpClientProviders : ProviderRegistry<HttpClients>({
    HttpClients(
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .cookieJar(CookieStore)
            .build()
    )
})

suspend fun Call.await(): Response = suspendCancellableCoroutine { cont ->
    cont.invokeOnCancellation { cancel() }
    enqueue(object : Callback {
        override fun onResponse(call: Call, response: Response) = cont.resume(response)
        override fun onFailure(call: Call, e: IOException) = cont.resumeWithException(e)
    })
}

suspend fun OkHttpClient.newCallResponse(builder: Request.Builder.() -> Unit): Response =
    newCall(Request.Builder().apply(builder).build()).await()

/** The body of a successful response; an HTTP error status throws with the code and URL. */
suspend fun OkHttpClient.newCallResponseBody(builder: Request.Builder.() -> Unit): ResponseBody {
    val response = newCallResponse(builder)
    if (!response.isSuccessful) {
        response.close()
        throw IOException("HTTP ${response.code} ${response.request.url}")
    }
    return response.body ?: throw IOException("empty body ${response.request.url}")
}
