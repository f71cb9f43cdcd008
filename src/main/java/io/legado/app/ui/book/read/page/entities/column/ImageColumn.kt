package io.legado.app.ui.book.read.page.entities.column

/** An image of the chapter, drawn between [start] and [end]; [onclick] is the source's click action. */
class ImageColumn(
    override var start: Float,
    override var end: Float,
    val src: String,
    val onclick: String? = null,
) : BaseColumn
