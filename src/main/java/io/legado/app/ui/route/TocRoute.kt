/*
 * Table of contents (AppRoute.Toc): a picked chapter pops with RouteResultPayload.Toc. The readers
 * show the same list as a dialog through TocDialogHost.
 */
package io.legado.app.ui.route

import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import io.legado.app.data.entities.Book
import io.legado.app.ui.book.toc.TocContent
import io.legado.app.ui.compose.component.AppDialog
import io.legado.app.ui.compose.component.appDialogSize
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.AppRoute
import io.legado.app.ui.root.RouteEntry
import io.legado.app.ui.root.RouteResultPayload
import io.legado.app.ui.root.asBook

/**
 * Builds the Book once per entry and shows the contents. A picked chapter pops this entry with its
 * index and position, and closing pops it with no result. Passing null for the search callback
 * leaves the contents without one.
 */
@Composable
fun TocRoute(entry: RouteEntry, navigator: AppNavigator) {
    // The cast throws for any route other than AppRoute.Toc.
    val book = remember(entry) { (entry.route as AppRoute.Toc).book.asBook() }
    TocContent(book, { index, pos -> navigator.pop(RouteResultPayload.Toc(index, pos)) }, null) { navigator.pop() }
}

/** [onChapterSelected] is another name for [onOpenChapter]. */
@Composable
fun TocDialogHost(
    book: Book,
    navigator: AppNavigator,
    onOpenChapter: (Int, Int) -> Unit = { _, _ -> },
    onSearch: ((Book, String) -> Unit)? = null,
    onDismiss: () -> Unit,
    onChapterSelected: (Int, Int) -> Unit = onOpenChapter,
) {
    // Only onChapterSelected reaches TocContent. It defaults to onOpenChapter, which defaults to
    // doing nothing, so a caller that sets both gets onChapterSelected.
    AppDialog(onDismiss) {
        // The surface takes the full dialog height, with the shared dialog shape and fill colour.
        Surface(Modifier.appDialogSize(fullHeight = true), AppTheme.DesignTokens.dialogShape, AppTheme.colors.fillet) {
            TocContent(book, onChapterSelected, onSearch, onDismiss)
        }
    }
}
