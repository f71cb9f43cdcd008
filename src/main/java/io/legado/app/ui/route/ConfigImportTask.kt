/*
 * Imports a reading style from a URL inside one runCatching: it downloads the bytes, parses them
 * into a style config, makes that config current and saves it. On success it posts background,
 * style and content-reload events and shows a toast. Any other failure is toasted as its stack
 * trace.
 */
package io.legado.app.ui.route

import io.legado.app.help.config.ReadBookConfigShared
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.help.toast.Toasters
import io.legado.app.ui.book.read.ReadBookEvents
import io.legado.app.ui.book.read.ReadConfigChange
import io.legado.app.utils.stackTraceStr

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

internal class ConfigImportTask(
    private val readBookConfig: ReadBookConfigShared,
    private val url: String,
) {
    suspend fun run(scope: CoroutineScope) {
        runCatching {
            // Both the download and the parse run on the IO dispatcher. If the download throws,
            // parsing is skipped and control goes straight to onFailure.
            val bytes = withContext(ioDispatcher) { UrlBytesLoader(url).load() }
            val config = withContext(ioDispatcher) { ConfigImporter(readBookConfig, bytes).importConfig() }
            readBookConfig.durConfig = config
            readBookConfig.save()
            Unit
        }.onSuccess {
            // This runs only after every step above, including save, has completed without
            // throwing.
            ReadBookEvents.postConfig(
                ReadConfigChange.BG,
                ReadConfigChange.STYLE,
                ReadConfigChange.LOAD_CONTENT,
            )
            Toasters.get().toast("导入成功")
        }.onFailure {
            // cancellation must propagate instead of being shown as an error
            if (it is CancellationException) throw it
            Toasters.get().toast(it.stackTraceStr)
        }
    }
}
