package io.legado.app.ui.book.read.page.entities.column

/** One horizontal cell of a line, from [start] to [end] in page pixels. */
interface BaseColumn {
    var start: Float
    var end: Float
}
