package io.legado.app.ui.book.read.page.entities.column

/** One character (or cluster) of text; [drawOffsetX] shifts the glyph inside its cell. */
class TextColumn(
    override var start: Float,
    override var end: Float,
    val text: String,
    val drawOffsetX: Float = 0f,
) : BaseColumn
