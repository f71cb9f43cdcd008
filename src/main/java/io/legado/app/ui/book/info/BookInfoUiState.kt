package io.legado.app.ui.book.info

import io.legado.app.data.entities.Book

/** 书籍详情页 UI 状态 */
data class BookInfoUiState(
    val book: Book?,
    val bookTick: Int,
    val coverTick: Int,
    val refreshing: Boolean,
    val inBookshelf: Boolean,
    val groupName: String,
    val tocText: String?,
    val lastedTitle: String,
    val wordCountText: String?,
    val isLandscape: Boolean,
    val useDevFeat: Boolean,
    private val isDarkTheme: Boolean,
    val isEInkMode: Boolean = false,
    val menuState: BookInfoMenuState,
)
