/*
 * Only raises the shared flag held by the caller; this action never resets it.
 */
package io.legado.app.ui.route

/** Closure sets showSourceEditMaxLinePicker = true. */
private class ShowSourceEditMaxLinePickerAction(
    private val showSourceEditMaxLinePicker: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSourceEditMaxLinePicker.value = true
    }
}
