package io.legado.app.ui.book.info

/** 简介内容分段（图片 / 文本） */
internal sealed interface IntroPart
