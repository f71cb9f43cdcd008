package io.legado.app.ui.book.info

/** 简介文本分块 */
internal sealed interface IntroChunk
