/*
 * Lets the user pick a txt or json file and reads its text on the IO dispatcher. It then closes
 * the import-shelf dialog and passes the text and the selected group id to the view model for
 * import.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.help.storage.BackupFileOps
import io.legado.app.ui.bookshelf.BookshelfAddViewModelShared
import io.legado.app.ui.root.FileFilter
import io.legado.app.ui.root.PlatformServiceProviders
import kotlinx.coroutines.withContext

internal suspend fun importBookshelfFromPicker(
    addVm: BookshelfAddViewModelShared,
    showImportShelf: MutableState<Boolean>,
    currentGroupId: State<Long>,
) {
    // A null pick returns early and leaves the dialog open.
    val path = withContext(ioDispatcher) {
        PlatformServiceProviders.get().files
            .pickFile(FileFilter(extensions = listOf("txt", "json")))
    } ?: return
    val content = withContext(ioDispatcher) { BackupFileOps.readText(path) }
    showImportShelf.value = false
    addVm.importBookshelf(content, currentGroupId.value)
}
