/*
 * Exports the current reading config as a zip file. It builds a temporary zip and asks the
 * platform where to save it. It then copies the zip to that location, doing each step on the IO
 * dispatcher. Success and failure are both reported with a toast.
 */
package io.legado.app.ui.route

import io.legado.app.help.config.ReadBookConfigShared
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.help.toast.Toasters
import io.legado.app.ui.root.FileSaveRequest
import io.legado.app.ui.root.PlatformServices
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext

suspend fun exportConfig(readBookConfig: ReadBookConfigShared, services: PlatformServices) {
    runCatching {
        // A blank name, such as one made only of spaces, falls back to readConfig.zip. A name like
        // Night gives Night.zip.
        val fileName = if (readBookConfig.config.name.isBlank()) "readConfig.zip"
            else "${readBookConfig.config.name}.zip"
        val tempPath = withContext(ioDispatcher) {
            readBookConfig.exportZipPath()
        }
        // No target chosen: leave quietly without any toast
        val targetPath = withContext(ioDispatcher) {
            services.files.saveFile(FileSaveRequest(suggestedName = fileName, allowedExtensions = listOf("zip")))
        } ?: return
        withContext(ioDispatcher) {
            ConfigZipCopier(tempPath, targetPath).copy()
        }
    }
        .onSuccess {
            Toasters.get().toast("导出成功")
        }
        .onFailure {
            // runCatching also catches cancellation, so it is rethrown here to keep coroutine
            // cancellation working instead of showing it as an export failure.
            if (it is CancellationException) throw it
            Toasters.get().toast("导出失败:${it.message}")
        }
}
