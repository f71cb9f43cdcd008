/*
 * Reader page callbacks for taps, image long presses, text selection and menu actions; only
 * onPageClick has no default.
 */
package io.legado.app.ui.book.read

interface ReaderUiActions {
    fun onPageClick()

    fun onImageLongPress(src: String, x: Float, y: Float) {}

    fun onTextSelection(text: String, anchorX: Float, anchorY: Float) {}

    fun onDismissTextActionMenu() {}

    // 选区 action 菜单分发, 默认 no-op.
    fun onPageAction(action: Int) {}
}
