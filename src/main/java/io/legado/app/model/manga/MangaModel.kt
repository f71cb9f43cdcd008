/*
 * What the manga image loader fetches: one page's URL with the book and source it belongs to.
 */
package io.legado.app.model.manga

import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookSource

data class MangaModel(val url: String, val book: Book?, val bookSource: BookSource?)
