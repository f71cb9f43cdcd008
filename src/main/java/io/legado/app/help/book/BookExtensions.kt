/*
 * Book.type is a bit set of the BookType flags. The checks below test single bits; isLocal also
 * accepts origin LOCAL, and isEpub also checks the file extension. addType and removeType change
 * only the given bits.
 */
package io.legado.app.help.book

import io.legado.app.data.entities.Book

/** Bits of Book.type. */
object BookType {
    const val text = 8
    const val updateError = 16
    const val audio = 32
    const val image = 64
    const val webFile = 128
    const val local = 256
    const val notShelf = 1024
    const val video = 2048
    const val rss = 4096
}

val Book.isLocal: Boolean get() = type and BookType.local != 0 || origin == Book.LOCAL
val Book.isRss: Boolean get() = type and BookType.rss != 0
val Book.isAudio: Boolean get() = type and BookType.audio != 0
val Book.isVideo: Boolean get() = type and BookType.video != 0
val Book.isImage: Boolean get() = type and BookType.image != 0
/**
 * The query part is cut off first, so "a.EPUB?x=1" counts as an epub.
 */
val Book.isEpub: Boolean get() = isLocal && bookUrl.substringBefore('?').endsWith(".epub", true)

/** Stored for viewing only, not on the bookshelf. */
val Book.isNotShelf: Boolean get() = type and BookType.notShelf != 0

fun Book.addType(bits: Int) {
    type = type or bits
}

fun Book.removeType(bits: Int) {
    // For example, type 1032 (notShelf plus text) becomes 8 after removeType(1024).
    type = type and bits.inv()
}
