package io.legado.app.ui.book.read.page.entities

/** Direction of a page turn; NONE while no turn is under way. */
enum class PageDirectionShared { NONE, PREV, NEXT }
