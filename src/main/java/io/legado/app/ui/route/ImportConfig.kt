/*
 * Imports a reading config from a zip the user picks. Picking and parsing run on the IO
 * dispatcher, and the result then replaces the current config and is saved. On success, listeners
 * get background, style and content change events, followed by a toast.
 */
package io.legado.app.ui.route

import io.legado.app.help.config.ReadBookConfigShared
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.help.toast.Toasters
import io.legado.app.ui.book.read.ReadBookEvents
import io.legado.app.ui.book.read.ReadConfigChange
import io.legado.app.ui.root.FileFilter
import io.legado.app.ui.root.PlatformServices
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext

suspend fun importConfig(readBookConfig: ReadBookConfigShared, services: PlatformServices) {
    runCatching {
        val uri = withContext(ioDispatcher) {
            services.files.pickFile(FileFilter(extensions = listOf("zip")))
        } ?: return
        val config = withContext(ioDispatcher) {
            readBookConfig.importFromPath(uri)
        }
        // The config is replaced only after parsing succeeds, so an unreadable zip leaves the
        // current config unchanged.
        readBookConfig.durConfig = config
        readBookConfig.save()
    }
        .onSuccess {
            ReadBookEvents.postConfig(
                ReadConfigChange.BG,
                ReadConfigChange.STYLE,
                ReadConfigChange.LOAD_CONTENT
            )
            Toasters.get().toast("导入成功")
        }
        .onFailure {
            if (it is CancellationException) throw it
            Toasters.get().toast("导入失败:${it.message}")
        }
}
