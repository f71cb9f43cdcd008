/*
 * Book info edit (AppRoute.BookInfoEdit): saving pops with the edited book (result "book_info_edit").
 * A cover comes from a local image (kept by the cover storage) or from the change-cover dialog.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.ui.book.changecover.CoverStorageServiceProviders
import io.legado.app.ui.book.info.edit.BookInfoEditModel
import io.legado.app.ui.book.info.edit.BookInfoEditScreen
import io.legado.app.ui.book.info.edit.BookInfoEditUiActions
import io.legado.app.ui.bookshelf.localBookCoverSlot
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.AppOverlay
import io.legado.app.ui.root.AppRoute
import io.legado.app.ui.root.FileFilter
import io.legado.app.ui.root.PlatformServiceProviders
import io.legado.app.ui.root.RouteEntry
import io.legado.app.ui.root.RouteResultPayload
import io.legado.app.ui.root.ScreenModelStore
import io.legado.app.ui.root.asBook
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Edits the book carried by the route. Each field action rewrites the model's state through edit
 * with a copy. Cover changes come from three places: the change-cover overlay result, a picked
 * local image, or typed text.
 */
@Composable
fun BookInfoEditRoute(entry: RouteEntry, navigator: AppNavigator, screenModelStore: ScreenModelStore) {
    // The cast assumes this composable is only reached with AppRoute.BookInfoEdit; any other route
    // type throws ClassCastException. The book is decoded only when the store has no model for
    // this entry yet.
    val model = screenModelStore.getOrCreateTyped(entry) { BookInfoEditModel((entry.route as AppRoute.BookInfoEdit).book.asBook()) }
    val state by model.state.collectAsState()
    val scope = rememberCoroutineScope()
    // Collects overlay results while this model stays the same. A result changes the cover only if
    // its key is "change_cover", its payload is a ChangeCover and its coverUrl is non-null. Every
    // other result is ignored.
    LaunchedEffect(model) {
        navigator.overlayResults.collect { r ->
            (r.payload as? RouteResultPayload.ChangeCover)?.coverUrl?.takeIf { r.key == "change_cover" }?.let { url -> model.edit { it.copy(coverUrl = url) } }
        }
    }
    // Keyed on the model, so the screen gets one stable actions object across recompositions.
    val actions = remember(model) {
        object : BookInfoEditUiActions {
            override fun onBack() {
                navigator.pop()
            }
            override fun onSave() {
                // save runs on the IO dispatcher. The pop waits for it and returns its result to
                // the caller as BookEdited.
                scope.launch { navigator.pop(RouteResultPayload.BookEdited(withContext(ioDispatcher) { model.save() })) }
            }
            override fun onNameChange(value: String) = model.edit { it.copy(name = value) }
            override fun onAuthorChange(value: String) = model.edit { it.copy(author = value) }
            override fun onCoverUrlChange(value: String) = model.edit { it.copy(coverUrl = value) }
            override fun onIntroChange(value: String) = model.edit { it.copy(intro = value) }
            override fun onBookUrlChange(value: String) = model.edit { it.copy(bookUrl = value) }
            override fun onTypeChange(index: Int) = model.edit { it.copy(typeIndex = index) }
            override fun onSelectCover() {
                scope.launch {
                    // The state is read once, before the picker opens. The stored cover is
                    // therefore named from the name and author at tap time; for example, name
                    // "Dune" and author "Herbert" give "Dune_Herbert".
                    val s = model.state.value
                    // Picking and persisting both run on the IO dispatcher. If nothing is picked,
                    // or persistCover gives null, the launch returns early and coverUrl is left
                    // unchanged.
                    val kept = withContext(ioDispatcher) {
                        PlatformServiceProviders.get().files.pickFile(FileFilter.images)
                            ?.let { CoverStorageServiceProviders.get().persistCover(it, "${s.name}_${s.author}") }
                    } ?: return@launch
                    model.edit { it.copy(coverUrl = kept) }
                }
            }
            override fun onChangeCoverSource() {
                val s = model.state.value
                // Opens the dialog under the same "change_cover" key that the collector above
                // filters on, so its answer lands in coverUrl.
                navigator.showOverlay(AppOverlay.Dialog("change_cover", s.name, s.author))
            }
            /**
             * Only a counter changes, for example from 3 to 4. The new value reaches the cover
             * slot as its last argument.
             */
            override fun onRefreshCover() = model.edit { it.copy(coverTick = it.coverTick + 1) }
        }
    }
    val cover = localBookCoverSlot.current
    // For each book and modifier the screen asks for, the cover slot is called with false and the
    // current coverTick.
    BookInfoEditScreen(state, actions) { b, m -> cover(b, m, false, state.coverTick) }
}
