package io.legado.app.ui.book.read.page.entities.column

/** The review-count bubble at the end of paragraph [paraNum] (0 is the title). */
class ReviewColumn(
    override var start: Float,
    override var end: Float,
    val paraNum: Int,
    var count: Int,
) : BaseColumn
