package io.legado.app.data.entities

import androidx.room3.Entity
import androidx.room3.Index
import androidx.room3.PrimaryKey
import kotlinx.serialization.Serializable

/** A marked place in a book, with the quoted [bookText] and the user's note in [content]. */
@Serializable
@Entity(tableName = "bookmarks", indices = [Index(value = ["bookName", "bookAuthor"])])
data class Bookmark(
    @PrimaryKey val time: Long = System.currentTimeMillis(),
    val bookName: String = "",
    val bookAuthor: String = "",
    var chapterIndex: Int = 0,
    var chapterPos: Int = 0,
    var chapterName: String = "",
    var bookText: String = "",
    var content: String = "",
)
