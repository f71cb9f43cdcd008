/*
 * Renders one cell of a lazy shelf grid, picked by index from a mixed list of books and groups. A
 * Book entry becomes a Box around BookCoverContentLambda, with a shared-cover binding built from
 * its bookUrl and pairBlockId. That binding is supplied through LocalSharedCoverBinding. A
 * BookGroup entry becomes a GroupListItem with memoized click callbacks. All display settings and
 * callbacks are held as constructor fields, so one instance answers every index of the grid.
 */
package io.legado.app.ui.bookshelf

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookGroup
import io.legado.app.ui.root.LocalSharedCoverBinding
import io.legado.app.ui.root.rememberSharedCoverSourceBinding

private class ShelfBooksItemContent(
    private val items: List<Any>,
    private val eInk: Boolean,
    private val spec: ShelfLayoutSpec,
    private val coverReloadTick: Int,
    private val onGroupClick: (BookGroup) -> Unit,
    private val onGroupLongClick: (BookGroup) -> Unit,
    private val groupCoverSlot: (ShelfLayoutSpec, BookGroup, Int, Boolean, Modifier, () -> Unit) -> Unit,
    private val pairBlockId: String,
    private val refreshingUrlsSet: Set<String>,
    private val showLastUpdateTime: Boolean,
    private val showKindIntro: Boolean,
    private val onBookClick: (Book, Int) -> Unit,
    private val onBookLongClick: (Book, Int) -> Unit,
    private val bookCoverSlot: (ShelfLayoutSpec, Book, Boolean, Boolean, Modifier, Modifier) -> Unit,
    private val timeTickState: MutableIntState
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie within items or the lookup throws; entries that are neither Book nor
        // BookGroup emit no content.
        when (val item = items[index]) {
            is Book -> {
                val bookUrl = item.bookUrl
                // In e-ink mode no placement animation is applied, so the cell keeps a plain
                // Modifier.
                val modifier = if (eInk) Modifier else with(scope) { Modifier.animateItem() }
                Box(
                    modifier = modifier,
                    contentAlignment = Alignment.TopStart
                ) {
                    // The same binding is both provided to descendants through the composition
                    // local and passed explicitly to the cover content.
                    val binding = rememberSharedCoverSourceBinding(bookUrl, pairBlockId)
                    CompositionLocalProvider(
                        LocalSharedCoverBinding provides binding
                    ) {
                        BookCoverContentLambda(
                            item = item,
                            spec = spec,
                            coverReloadTick = coverReloadTick,
                            refreshingUrlsSet = refreshingUrlsSet,
                            showLastUpdateTime = showLastUpdateTime,
                            showKindIntro = showKindIntro,
                            onBookClick = onBookClick,
                            binding = binding,
                            onBookLongClick = onBookLongClick,
                            bookCoverSlot = bookCoverSlot,
                            timeTickState = timeTickState,
                        )
                    }
                }
            }
            is BookGroup -> {
                val itemModifier = if (eInk) Modifier else with(scope) { Modifier.animateItem() }
                // Group cells take their video-list presentation from the layout spec rather than
                // from the group itself.
                val isVideoList = spec.isVideoList()
                val group = item
                // Keyed on the callback and the group, so the wrapper lambda is rebuilt only when
                // either changes, giving GroupListItem stable parameters.
                val clickAction = remember(onGroupClick, item) { { onGroupClick(group) } }
                val longClickAction = remember(onGroupLongClick, item) { { onGroupLongClick(group) } }
                GroupListItem(
                    group = group,
                    isVideoList = isVideoList,
                    coverReloadTick = coverReloadTick,
                    onGroupClick = clickAction,
                    onGroupLongClick = longClickAction,
                    cardModifier = itemModifier,
                    coverSlot = groupCoverSlot,
                )
            }
        }
    }
}
