/*
 * Clears one book's cache and toasts the outcome; exceptions are caught, not thrown.
 */
package io.legado.app.ui.route

import io.legado.app.data.entities.Book
import io.legado.app.help.book.BookHelpShared
import io.legado.app.help.toast.Toasters

/** 清理缓存成功提示由调用方传入。 */
internal fun clearBookCacheAndToast(book: Book, clearCacheSuccessLabel: String) {
    runCatching {
        BookHelpShared.clearBookCache(listOf(book))
    }.onSuccess {
        Toasters.get().toast(clearCacheSuccessLabel)
    }.onFailure {
        // Error toast appends the exception message on a second line.
        Toasters.get().toast("清理缓存出错\n${it.message}")
    }
}
