/*
 * Downloads a file in the background into the program's downloads folder.
 */
package io.legado.app.model

import io.legado.app.constant.AppLog
import io.legado.app.help.coroutine.Coroutine
import io.legado.app.help.file.AppFilesDirs
import io.legado.app.help.http.OkHttpClientProviders
import io.legado.app.help.http.newCallResponseBody
import io.legado.app.help.toast.Toasters
import java.io.File

object Download {
    /**
     * The work runs in the background. runCatching turns any failure, whether network, stream or
     * file, into a log entry that is also shown as a toast.
     */
    fun start(url: String, fileName: String) = Coroutine.async {
        runCatching {
            // Only the last path segment of fileName is kept, so the file always lands directly in
            // the downloads folder. An existing file of that name is overwritten.
            val file = File(File(AppFilesDirs.get().root, "downloads").apply { mkdirs() }, File(fileName).name)
            // use closes the response body and the file stream on both success and failure.
            OkHttpClientProviders.get().okHttpClient.newCallResponseBody { url(url) }.use { body ->
                file.outputStream().use { body.byteStream().copyTo(it) }
            }
            Toasters.get().toast("Downloaded to ${file.path}")
        }.onFailure { AppLog.put("Download failed: $url\n${it.message}", it, toast = true) }
    }
}
