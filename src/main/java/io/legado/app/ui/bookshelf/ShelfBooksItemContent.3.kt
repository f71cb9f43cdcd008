/*
 * Renders one cell of a lazy bookshelf grid from a mixed list of books and book groups, picking
 * the layout by the runtime type of the item at the given index. A book is wrapped in a Box and
 * gets a shared cover binding, which is both exposed to descendants through
 * LocalSharedCoverBinding and handed to ShelfBookCoverContent. A group goes to GroupVideoItem with
 * click handlers bound to that group.
 */
package io.legado.app.ui.bookshelf

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookGroup
import io.legado.app.ui.root.LocalSharedCoverBinding
import io.legado.app.ui.root.SharedCoverBinding
import io.legado.app.ui.root.rememberSharedCoverSourceBinding

/**
 * Holds the shelf's items, callbacks and cover slots, and is invoked once per grid cell.
 */
internal class ShelfBooksItemContent(
    private val items: List<Any>,
    private val eInk: Boolean,
    private val coverReloadTick: Int,
    private val onGroupClick: (BookGroup) -> Unit,
    private val onGroupLongClick: (BookGroup) -> Unit,
    private val groupCoverSlot: @Composable (BookGroup, Int, Modifier, Boolean) -> Unit,
    private val pairBlockId: String,
    private val onBookClick: (Book, SharedCoverBinding?) -> Unit,
    private val onBookLongClick: (Book, SharedCoverBinding?) -> Unit,
    private val bookCoverSlot: @Composable (Book, Int, Modifier, Boolean) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must fall within items, or the list lookup throws.
        val item = items[index]
        // E-ink screens skip item placement animations
        val itemModifier = if (eInk) Modifier else with(scope) { Modifier.animateItem() }

        // Items that are neither Book nor BookGroup render nothing, because this when has no else
        // branch.
        when (item) {
            is Book -> Box(modifier = itemModifier, contentAlignment = Alignment.TopStart) {
                // The binding is derived from the book's URL together with pairBlockId.
                val sharedCoverBinding = rememberSharedCoverSourceBinding(item.bookUrl, pairBlockId)
                CompositionLocalProvider(LocalSharedCoverBinding provides sharedCoverBinding) {
                    ShelfBookCoverContent(
                        book = item,
                        coverReloadTick = coverReloadTick,
                        onBookClick = onBookClick,
                        sharedCoverBinding = sharedCoverBinding,
                        onBookLongClick = onBookLongClick,
                        bookCoverSlot = bookCoverSlot,
                    )
                }
            }

            is BookGroup -> {
                // Remembering keeps the same lambda instance across recompositions until the
                // callback or the group changes.
                val groupClick = remember(onGroupClick, item) { { onGroupClick(item) } }
                val groupLongClick =
                    remember(onGroupLongClick, item) { { onGroupLongClick(item) } }
                GroupVideoItem(
                    item,
                    coverReloadTick,
                    groupClick,
                    groupLongClick,
                    itemModifier,
                    groupCoverSlot,
                )
            }
        }
    }
}
