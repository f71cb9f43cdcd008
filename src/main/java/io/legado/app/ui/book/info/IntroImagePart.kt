package io.legado.app.ui.book.info

/** 图片分段 */
internal class IntroImagePart(
    val src: String,
    val onclick: String?
) : IntroPart
