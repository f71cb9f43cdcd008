/*
 * Process-wide reader events. Config changes are posted one item at a time; a caller that posts
 * several sends each in order.
 */
package io.legado.app.ui.book.read

import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookProgress
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow

/** What a settings change touches, so each listener redoes only its part. */
enum class ReadConfigChange {
    SYSTEM_UI, STYLE, CHAPTER_STYLE, CHAPTER_LAYOUT, LOAD_CONTENT, PAGE_ANIM, BG, INVALIDATE_TEXT_PAGE, UP_CONTENT
}

object ReadBookEvents {
    private fun <T> bus() = MutableSharedFlow<T>(extraBufferCapacity = 64)

    val configChange = bus<ReadConfigChange>()
    /** Read-aloud play state and timer minutes, posted by the read-aloud engine. */
    val aloudState = bus<Int>()
    val readAloudDs = bus<Int>()
    val newProgressConfirm = bus<BookProgress>()
    val actionBarChange = bus<Unit>()
    val loadChapterList = bus<Book>()
    val menuRefresh = bus<Unit>()
    val seekBarChange = bus<Unit>()
    val keepLightChange = bus<Unit>()
    val orientationChange = bus<Unit>()
    val selectionDismissed = bus<Unit>()
    val selectionCancel = bus<Unit>()

    fun postConfig(vararg changes: ReadConfigChange) = changes.forEach { configChange.tryEmit(it) }

    fun postConfig(changes: List<ReadConfigChange>) = postConfig(*changes.toTypedArray())

    fun postActionBarChange() = actionBarChange.tryEmit(Unit)

    fun postMenuRefresh() = menuRefresh.tryEmit(Unit)

    fun postSelectionDismissed() = selectionDismissed.tryEmit(Unit)

    fun postSelectionCancel() = selectionCancel.tryEmit(Unit)
}

/** Hands each posted change to a collector of batches as a batch of one. */
suspend fun Flow<ReadConfigChange>.collect(batches: FlowCollector<List<ReadConfigChange>>) =
    collect(FlowCollector { batches.emit(listOf(it)) })
