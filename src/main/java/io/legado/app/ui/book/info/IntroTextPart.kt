package io.legado.app.ui.book.info

/** 文本分段 */
internal class IntroTextPart(
    val chunks: List<IntroChunk>
) : IntroPart
