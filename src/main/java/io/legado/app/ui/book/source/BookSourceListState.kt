/*
 * Immutable state for the book source list screen, copied to change it. The defaults give an
 * empty, unfiltered list sorted by Default in ascending order.
 */
package io.legado.app.ui.book.source

import io.legado.app.data.entities.BookSourcePart

/**
 * The selection is a Set, so a key added twice is held once. The check message is null until a
 * source check reports something.
 */
data class BookSourceListState(
    val sources: List<BookSourcePart> = emptyList(),
    val selected: Set<String> = emptySet(),
    val searchKey: String = "",
    val groups: List<String> = emptyList(),
    val sort: BookSourceSort = BookSourceSort.Default,
    val sortAscending: Boolean = true,
    val groupSourcesByDomain: Boolean = false,
    val checkSourceMsg: String? = null,
    val checkSourceVisible: Boolean = false,
)
