/*
 * Auto paging while the reader shows: with auto page on, the page turns every
 * autoReadSpeed seconds; a text selection or the open menu holds it, and the count starts again
 * when the selection ends. It stops itself on the book's last page.
 */
package io.legado.app.ui.book.read

import androidx.compose.runtime.snapshotFlow
import io.legado.app.help.config.ReadBookConfigProviders
import io.legado.app.ui.book.read.page.delegate.AutoPager
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

suspend fun observeAutoPage(model: ReaderScreenModel) {
    val resumed = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    snapshotFlow { model.autoPage }.collectLatest { on ->
        readerAutoPageActive = on
        val vm = model.viewModel
        if (!on) return@collectLatest
        while (true) {
            vm.pageDelegate?.autoPager = AutoPager { resumed.tryEmit(Unit) }
            val ms = ReadBookConfigProviders.get().autoReadSpeed.coerceAtLeast(1) * 1000L
            if (withTimeoutOrNull(ms) { resumed.first() } != null) continue
            if (model.selection.isActive || model.menuState.isVisible) continue
            val chapter = vm.readBook.curTextChapter.value
            if (vm.durChapterIndex.value >= vm.readBook.chapterSize - 1 && vm.durPageIndex >= (chapter?.pages?.lastIndex ?: 0)) {
                autoPageStop(model)
                return@collectLatest
            }
            model.nextPage()
        }
    }
}

fun autoPageStart(model: ReaderScreenModel) {
    model.autoPage = true
}

fun autoPageStop(model: ReaderScreenModel) {
    model.autoPage = false
}
