/*
 * Downloads the whole body of one URL into memory as a byte array through the shared OkHttp
 * client.
 */
package io.legado.app.ui.route

import io.legado.app.help.http.OkHttpClientProviders
import io.legado.app.help.http.newCallResponseBody

internal class UrlBytesLoader(private val url: String) {
    suspend fun load(): ByteArray {
        return OkHttpClientProviders.get().okHttpClient.newCallResponseBody { url(url) }.bytes()
    }
}
