/*
 * Lists every dialog the reader can ask to show as one sealed type, so a when over it must cover
 * each case; only AddBookmark carries data, the bookmark to add, and the rest are singletons.
 */
package io.legado.app.ui.book.read

import io.legado.app.data.entities.Bookmark

sealed interface ReaderDialogEvent {
    data class AddBookmark(val bookmark: Bookmark) : ReaderDialogEvent
    object EditContent : ReaderDialogEvent
    object Log : ReaderDialogEvent
    object ReadAloud : ReaderDialogEvent
    object MoreConfig : ReaderDialogEvent
    object ReadStyle : ReaderDialogEvent
    object EffectiveReplaces : ReaderDialogEvent
    object ReadAloudConfig : ReaderDialogEvent
    /**
     * Data objects add a readable toString; equality is the same as for the plain objects, since
     * each is a single instance.
     */
    data object ChapterPay : ReaderDialogEvent
    data object RestoreProcessConfirm : ReaderDialogEvent
    data object AddToShelfConfirm : ReaderDialogEvent
    object Toc : ReaderDialogEvent
    object ChangeSource : ReaderDialogEvent
    object AutoRead : ReaderDialogEvent
    object ChangeChapterSource : ReaderDialogEvent
    data object SimulatedReading : ReaderDialogEvent
    data object ImageStyle : ReaderDialogEvent
    data object Download : ReaderDialogEvent
    data object SetCharset : ReaderDialogEvent
}
