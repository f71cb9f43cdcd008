package io.legado.app.ui.book.info

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import io.legado.app.data.entities.Book

/** 封面区背景占位符（模糊封面） */
internal val BookCoverSlot: @Composable (Book?, Int, Boolean, Boolean, Modifier, Boolean) -> Unit =
    { book, coverTick, inBookshelf, isEInkMode, modifier, land ->
        SharedBlurCoverBgPlaceholder(book, modifier)
    }

/** 简介图片占位符 */
internal val IntroImageSlot: @Composable (String, () -> Unit) -> Unit =
    { src, onClick ->
        SharedIntroImage(src, onClick)
    }
