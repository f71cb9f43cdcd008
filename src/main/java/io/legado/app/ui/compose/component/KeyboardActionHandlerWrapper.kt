/*
 * Adapts a function to KeyboardActionHandler and hands it the default action, so the function
 * decides whether to run it.
 */
package io.legado.app.ui.compose.component

import androidx.compose.foundation.text.input.KeyboardActionHandler

internal class KeyboardActionHandlerWrapper(
    private val function: (() -> Unit) -> Unit,
) : KeyboardActionHandler {
    override fun onKeyboardAction(performDefaultAction: () -> Unit) {
        function(performDefaultAction)
    }

    // Two wrappers are equal when they wrap the same function
    override fun equals(other: Any?): Boolean {
        return other is KeyboardActionHandlerWrapper && function == other.function
    }

    /**
     * The hash comes from the function, so equal wrappers hash alike.
     */
    override fun hashCode(): Int = function.hashCode()
}
