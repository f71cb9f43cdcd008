package io.legado.app.ui.bookshelf

/**
 * 书架封面槽位：LIST / GRID / VIDEO。
 */
enum class ShelfCoverSlot { LIST, GRID, VIDEO }
