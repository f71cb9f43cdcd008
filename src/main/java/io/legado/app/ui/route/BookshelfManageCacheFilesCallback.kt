/*
 * Wraps the view model's loadCacheFiles as a (List<Book>) -> Unit function, passing the list
 * through unchanged wherever such a function is expected.
 */
package io.legado.app.ui.route

import io.legado.app.data.entities.Book
import io.legado.app.ui.book.manage.BookshelfManageViewModelShared

internal class BookshelfManageCacheFilesCallback(private val manageVm: BookshelfManageViewModelShared) : (List<Book>) -> Unit {
    override fun invoke(books: List<Book>) {
        manageVm.loadCacheFiles(books)
    }
}
