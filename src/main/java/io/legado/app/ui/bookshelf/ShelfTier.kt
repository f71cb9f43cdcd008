package io.legado.app.ui.bookshelf

/**
 * 书架的视觉档位：LIST / GRID / VIDEO。
 */
enum class ShelfTier { LIST, GRID, VIDEO }
