/*
 * Lets the user pick an image, stores it as the reading background and bakes it, then saves the
 * config, posts a BG change event and calls onPicked. Picking, storing and baking run on the IO
 * dispatcher, and any failure other than cancellation becomes a toast.
 */
package io.legado.app.ui.route

import io.legado.app.help.config.ReadBookConfigShared
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.help.toast.Toasters
import io.legado.app.model.bakeReadingBgImage
import io.legado.app.ui.book.read.ReadBookEvents
import io.legado.app.ui.book.read.ReadConfigChange
import io.legado.app.ui.root.FileFilter
import io.legado.app.ui.root.PlatformServices

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withContext

suspend fun onSelectBgImage(
    readBookConfig: ReadBookConfigShared,
    services: PlatformServices,
    onPicked: () -> Unit,
) {
    runCatching {
        // A null path means no file was chosen; the return leaves onSelectBgImage entirely, so
        // nothing is saved and onPicked is not called.
        val path = withContext(ioDispatcher) {
            services.files.pickFile(FileFilter.images)
        } ?: return
        val fileName = withContext(ioDispatcher) { readBookConfig.setBgFromPath(path) }
        readBookConfig.config.setCurBg(2, fileName)
        withContext(ioDispatcher) { readBookConfig.config.curBgImageSource()?.let { bakeReadingBgImage(it) } }
    }.onSuccess {
        // Runs only if every step above succeeded.
        readBookConfig.save()
        ReadBookEvents.postConfig(ReadConfigChange.BG)
        onPicked()
    }.onFailure { e ->
        if (e is CancellationException) throw e
        Toasters.get().toast(e.message ?: "设置背景图失败")
    }
}
