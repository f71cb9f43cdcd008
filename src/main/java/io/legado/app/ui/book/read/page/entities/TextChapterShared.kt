package io.legado.app.ui.book.read.page.entities

import io.legado.app.data.entities.BookChapter
import io.legado.app.data.entities.ReplaceRule

/** A chapter laid out into [pages], with the replace rules that changed its text. */
class TextChapterShared(
    val chapter: BookChapter,
    val pages: List<TextPage>,
    val effectiveReplaceRules: List<ReplaceRule> = emptyList(),
) {
    val chapterIndex: Int get() = chapter.index
    var reviewCountApplied: Boolean = false
}
