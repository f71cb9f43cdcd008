package io.legado.app.data.entities

import androidx.room3.Entity
import androidx.room3.PrimaryKey
import kotlinx.serialization.Serializable

/** A bookshelf group; a user group's [groupId] is one bit of Book.group (64 at most), built-in groups have small negative ids. */
@Serializable
@Entity(tableName = "book_groups")
data class BookGroup(
    @PrimaryKey var groupId: Long = 1,
    var groupName: String = "",
    var cover: String? = null,
    var order: Int = 0,
    var enableRefresh: Boolean = true,
    var show: Boolean = true,
    /** Sort of the group's books; -1 follows the bookshelf setting. */
    var bookSort: Int = -1,
)
