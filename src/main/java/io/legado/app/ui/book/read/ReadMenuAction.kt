/*
 * Lists the actions the read menu can trigger, such as source changes, refreshes, content toggles,
 * table-of-contents updates, log and help.
 */
package io.legado.app.ui.book.read

enum class ReadMenuAction {
    CHANGE_SOURCE,
    CHAPTER_CHANGE_SOURCE,
    BOOK_CHANGE_SOURCE,
    REFRESH,
    REFRESH_DUR,
    REFRESH_AFTER,
    REFRESH_ALL,
    DOWNLOAD,
    TOC_REGEX,
    SET_CHARSET,
    ADD_BOOKMARK,
    EDIT_CONTENT,
    SYNC_PROGRESS,
    SIMULATED_READING,
    ENABLE_REPLACE,
    SAME_TITLE_REMOVED,
    RE_SEGMENT,
    REVIEW,
    DEL_RUBY_TAG,
    DEL_H_TAG,
    IMAGE_STYLE,
    UPDATE_TOC,
    LOG,
    HELP,
}
