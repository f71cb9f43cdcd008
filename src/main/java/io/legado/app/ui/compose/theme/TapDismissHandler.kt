/*
 * Pointer input handler that calls onDismiss on every detected tap. detectTapGestures keeps
 * listening until the pointer input coroutine is cancelled.
 */
package io.legado.app.ui.compose.theme

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class TapDismissHandler(
    private val onDismiss: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { onDismiss() })
    }
}
