package io.legado.app.ui.book.read.page.entities

import io.legado.app.ui.book.read.page.entities.column.BaseColumn

/** One laid-out line; positions count characters of the page text ([pagePosition]) and chapter text. */
class TextLine(val isTitle: Boolean = false, val isImage: Boolean = false) {
    var text: String = ""
    var paragraphNum: Int = 0
    var lineTop: Float = 0f
    var lineBase: Float = 0f
    var lineBottom: Float = 0f
    var isParagraphEnd: Boolean = false
    var chapterPosition: Int = 0
    var pagePosition: Int = 0
    /** In double-page mode, whether the line is on the left half. */
    var leftLine: Boolean = true
    var startX: Float = 0f
    var indentWidth: Float = 0f
    var indentSize: Int = 0
    /** The line was wider than the visible width and its columns were pulled back. */
    var exceed: Boolean = false
    val columns = ArrayList<BaseColumn>()
    lateinit var textPage: TextPage

    val charSize: Int get() = text.length
    val lineEnd: Float get() = columns.lastOrNull()?.end ?: startX

    fun addColumn(column: BaseColumn) {
        columns.add(column)
    }

    /** The column [index] places from the end, skipping the last [offset] columns. */
    fun getColumnReverseAt(index: Int, offset: Int = 0): BaseColumn = columns[columns.lastIndex - offset - index]
}
