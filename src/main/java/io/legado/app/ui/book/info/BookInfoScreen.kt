/*
 * Book info page: cover and details (source, group and table of contents open their pickers),
 * shelf / read / change source / change cover buttons, the intro, and a menu of the rest.
 */
package io.legado.app.ui.book.info

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.legado.app.data.entities.Book
import io.legado.app.ui.compose.component.AppMenuCheckbox
import io.legado.app.ui.compose.component.AppOutlinedButton
import io.legado.app.ui.compose.component.AppTitleBar
import io.legado.app.ui.compose.component.OverflowMenu
import io.legado.app.ui.compose.theme.AppTheme

/** What the info page's buttons and menu do. */
interface BookInfoScreenActions : BookInfoActions {
    /**
     * onRefresh, used by the title bar's refresh button, comes from BookInfoActions and is not
     * declared here.
     */
    fun onBack()
    fun onShelf()
    fun onRead()
    fun onChangeSource()
    fun onChangeCover()
    fun onGroup()
    fun onEdit()
    fun onToc()
    fun onClearCache()
    fun onTop()
    fun onToggleCanUpdate()
    fun onEditSource()
    fun onCopyUrl()
    fun onBrowser()
}

@Composable
fun BookInfoScreen(
    state: BookInfoUiState,
    actions: BookInfoScreenActions,
    noGroupLabel: String,
    coverSlot: @Composable (Book, Modifier, Boolean, Int) -> Unit,
) {
    val c = AppTheme.colors
    // Nothing is drawn until a book is loaded.
    val book = state.book ?: return
    state.bookTick
    Column(Modifier.fillMaxSize()) {
        AppTitleBar(book.name, actions::onBack) {
            IconButton(actions::onRefresh) { Icon(Icons.Filled.Refresh, "refresh", tint = c.primaryText) }
            IconButton(actions::onEdit) { Icon(Icons.Filled.Edit, "edit", tint = c.primaryText) }
            // Each item closes the menu before running its action.
            OverflowMenu { dismiss ->
                @Composable
                fun item(text: String, checked: Boolean? = null, onClick: () -> Unit) = DropdownMenuItem({ dismiss(); onClick() }) {
                    // Only items given a checked value get a checkbox, and here that is only
                    // "Allow update".
                    checked?.let { AppMenuCheckbox(it) }
                    Text(text, color = c.primaryText)
                }
                // Local books have no source, so editing the source and opening in a browser are
                // offered only for books that are not local.
                if (!state.menuState.isLocal) item("Edit source", onClick = actions::onEditSource)
                // Putting on top and allowing updates only make sense for a book already on the
                // shelf.
                if (state.inBookshelf) {
                    item("Put on top", onClick = actions::onTop)
                    item("Allow update", state.menuState.canUpdate, actions::onToggleCanUpdate)
                }
                item("Clear cache", onClick = actions::onClearCache)
                item("Copy book URL", onClick = actions::onCopyUrl)
                if (!state.menuState.isLocal) item("Open in browser", onClick = actions::onBrowser)
            }
        }
        if (state.refreshing) LinearProgressIndicator(Modifier.fillMaxWidth(), color = c.accent)
        // weight(1f) gives this column the height left under the title bar and progress bar, and
        // the content scrolls inside it.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp)) {
            Row {
                // Tapping the cover does the same as the "Change cover" button.
                coverSlot(book, Modifier.width(110.dp).clickable(onClick = actions::onChangeCover), false, state.coverTick)
                Column(Modifier.weight(1f).padding(start = 16.dp), Arrangement.spacedBy(4.dp)) {
                    @Composable
                    fun line(label: String, value: String?, onClick: (() -> Unit)? = null) {
                        // A null or blank value hides the whole line, label included.
                        if (value.isNullOrBlank()) return
                        // Lines with a click action are drawn in the accent color. The text is cut
                        // to two lines with an ellipsis.
                        Text(
                            "$label: $value", (if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
                            if (onClick != null) c.accent else c.secondaryText, 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
                        )
                    }
                    line("Author", book.author)
                    // Shows origin when originName is blank. For local books the line can't be
                    // clicked, matching the hidden "Change source" button.
                    line("Source", book.originName.ifBlank { book.origin }, if (state.menuState.isLocal) null else actions::onChangeSource)
                    line("Kind", book.kind)
                    line("Words", state.wordCountText)
                    line("Latest", state.lastedTitle)
                    // An empty group name is replaced with noGroupLabel, so this line always shows
                    // and the group picker can always be opened.
                    line("Group", state.groupName.ifEmpty { noGroupLabel }, actions::onGroup)
                    // Shows "Loading…" until the contents text arrives, and can be tapped either
                    // way.
                    line("Contents", state.tocText ?: "Loading…", actions::onToc)
                }
            }
            Row(Modifier.fillMaxWidth().padding(vertical = 16.dp), Arrangement.spacedBy(8.dp)) {
                // The label follows inBookshelf, so one button both adds and removes.
                AppOutlinedButton(actions::onShelf, if (state.inBookshelf) "Remove from shelf" else "Add to shelf")
                AppOutlinedButton(actions::onRead, "Read")
                if (!state.menuState.isLocal) AppOutlinedButton(actions::onChangeSource, "Change source")
                AppOutlinedButton(actions::onChangeCover, "Change cover")
            }
            // The intro can be selected and copied. A null intro shows as empty text.
            SelectionContainer { Text(book.displayIntro.orEmpty(), color = c.primaryText, fontSize = 15.sp, lineHeight = 24.sp) }
        }
    }
}
