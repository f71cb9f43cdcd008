/*
 * Raises a flag the caller owns; nothing here ever clears it again.
 */
package io.legado.app.ui.route

/** Closure sets showSearchLayoutPicker = true. */
private class EnableSearchLayoutPickerAction(
    private val showSearchLayoutPicker: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSearchLayoutPicker.value = true
    }
}
