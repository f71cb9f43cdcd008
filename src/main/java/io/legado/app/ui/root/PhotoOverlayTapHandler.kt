/*
 * Listens for taps in this pointer input scope and dismisses the given dialog overlay by key on
 * each tap.
 */
package io.legado.app.ui.root

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.photoOverlayTapHandler(
    navigator: AppNavigator,
    overlay: AppOverlay.Dialog
) {
    detectTapGestures(onTap = { navigator.dismissOverlay(overlay.key) })
}
