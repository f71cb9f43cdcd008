package io.legado.app.data.entities

import androidx.room3.Entity
import androidx.room3.Index
import androidx.room3.PrimaryKey
import kotlinx.serialization.Serializable

/** One reading session of a book, from [startTime] to [endTime] (ms). */
@Serializable
@Entity(tableName = "read_records", indices = [Index(value = ["bookName"])])
data class ReadRecord(
    @PrimaryKey(autoGenerate = true) var id: Long = 0,
    var bookName: String = "",
    var bookAuthor: String = "",
    var startTime: Long = 0,
    var endTime: Long = 0,
) {
    val readTime: Long get() = endTime - startTime

    companion object {
        /** Joins the overlapping or touching sessions of each book into one (new rows, id 0). */
        fun mergeIntervals(records: List<ReadRecord>): List<ReadRecord> =
            records.groupBy { it.bookName to it.bookAuthor }.values.flatMap { list ->
                val out = ArrayList<ReadRecord>()
                for (r in list.sortedBy { it.startTime }) {
                    val last = out.lastOrNull()
                    if (last != null && r.startTime <= last.endTime) last.endTime = maxOf(last.endTime, r.endTime)
                    else out.add(r.copy(id = 0))
                }
                out
            }
    }
}
