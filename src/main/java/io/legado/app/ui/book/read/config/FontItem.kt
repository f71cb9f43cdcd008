package io.legado.app.ui.book.read.config

/** A font file the reader can use: its [name] and the [path] stored as the style's font. */
data class FontItem(val name: String, val path: String)
