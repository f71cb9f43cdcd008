/*
 * Pairs a book with its source in one kotlinx-serializable value that is passed as a whole.
 */
package io.legado.app.ui.root

import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookSource
import kotlinx.serialization.Serializable

@Serializable
data class BookVariableOverlayPayload(
    val book: Book,
    val source: BookSource,
)
