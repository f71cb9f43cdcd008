/*
 * Sets a caller-owned flag to true; resetting it is left to the state's owner.
 */
package io.legado.app.ui.route

/** Closure sets showFontScalePicker = true. */
private class ShowFontScalePickerAction(
    private val showFontScalePicker: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showFontScalePicker.value = true
    }
}
