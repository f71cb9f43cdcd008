/*
 * Exports a book's bookmarks to a Markdown file: it asks the platform file service for a save
 * location on the IO dispatcher, writes the file there through writeBookmarkMd, then shows a
 * toast. A null path ends the export silently, and any other failure is logged.
 */
package io.legado.app.ui.route

import io.legado.app.constant.AppLog
import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Book
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.help.toast.Toasters
import io.legado.app.ui.root.PlatformServiceProviders

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withContext

internal suspend fun exportBookmarkMd(curBook: Book) {
    val files = PlatformServiceProviders.get().files
    val bookmarkDao = AppDbProviders.get().bookmarkDao
    try {
        // Stop when no file was chosen
        val path = withContext(ioDispatcher) {
            files.saveFile("bookmark-${curBook.name} ${curBook.author}.md")
        } ?: return
        withContext(ioDispatcher) {
            writeBookmarkMd(curBook, bookmarkDao, path)
        }
        Toasters.get().toast("导出成功")
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine can stop, rather than being logged by the
        // Throwable catch below.
        throw e
    } catch (e: Throwable) {
        AppLog.put("导出失败\n${e.message}", e, true)
    }
}
