/*
 * Posts an automatic source-change status message through model.readBook.
 */
package io.legado.app.ui.book.read

fun autoChangeSourceStart(model: ReaderScreenModel) {
    model.readBook.upMsg("自动换源中…")
}
