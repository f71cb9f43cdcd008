/*
 * Clears readBook's status message by passing null to upMsg.
 */
package io.legado.app.ui.book.read

fun autoChangeSourceCompletion(model: ReaderScreenModel) {
    model.readBook.upMsg(null)
}
