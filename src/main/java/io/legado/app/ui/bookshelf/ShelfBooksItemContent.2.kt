/*
 * Renders one bookshelf cell, picked by index from a mixed list of books and book groups. A book
 * gets a shared cover binding keyed by its URL and the pair block id. That binding is provided
 * through LocalSharedCoverBinding and also handed straight to the book's cover content. A group
 * gets click handlers bound to that group. Both kinds use one modifier that animates item
 * placement except in e-ink mode.
 */
package io.legado.app.ui.bookshelf

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookGroup
import io.legado.app.ui.root.LocalSharedCoverBinding
import io.legado.app.ui.root.rememberSharedCoverSourceBinding

/**
 * invoke reads items by position, so it must be called only with indices inside items.
 */
class ShelfBooksItemContent(
    private val items: List<Any>,
    private val eInk: Boolean,
    private val coverReloadTick: Int,
    private val onGroupClick: (BookGroup) -> Unit,
    private val onGroupLongClick: (BookGroup) -> Unit,
    private val groupCoverSlot: CoverSlot,
    private val pairBlockId: String,
    private val refreshingUrlsSet: Set<String>,
    private val onBookClick: (Book, CoverSlot) -> Unit,
    private val onBookLongClick: (Book, CoverSlot) -> Unit,
    private val bookCoverSlot: CoverSlot
) {
    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) {
        // An index outside items throws here, and an item that is neither Book nor BookGroup
        // renders nothing.
        val item = items[index]
        // E-ink screens skip the item placement animation
        val itemModifier = if (eInk) {
            Modifier
        } else {
            with(scope) { Modifier.animateItem() }
        }
        when (item) {
            is Book -> {
                Box(modifier = itemModifier) {
                    // The binding is keyed by book URL, so each book in the pair block gets its
                    // own binding.
                    val sharedCoverBinding = rememberSharedCoverSourceBinding(
                        sourceKey = item.bookUrl,
                        pairBlockId = pairBlockId
                    )
                    // Descendants that read the local get the same binding that
                    // ShelfBookCoverContent receives directly.
                    CompositionLocalProvider(LocalSharedCoverBinding provides sharedCoverBinding) {
                        ShelfBookCoverContent(
                            book = item,
                            coverReloadTick = coverReloadTick,
                            refreshingUrlsSet = refreshingUrlsSet,
                            onBookClick = onBookClick,
                            sharedCoverBinding = sharedCoverBinding,
                            onBookLongClick = onBookLongClick,
                            coverSlot = bookCoverSlot
                        )
                    }
                }
            }

            is BookGroup -> {
                // Each lambda is remembered per callback and group, so recomposition reuses it
                // until either changes.
                val onGroupClickPress = remember(onGroupClick, item) {
                    { onGroupClick(item) }
                }
                val onGroupLongClickPress = remember(onGroupLongClick, item) {
                    { onGroupLongClick(item) }
                }
                GroupGridItem(
                    group = item,
                    coverReloadTick = coverReloadTick,
                    onClick = onGroupClickPress,
                    onLongClick = onGroupLongClickPress,
                    modifier = itemModifier,
                    coverSlot = groupCoverSlot
                )
            }
        }
    }
}
