/*
 * The text-selection menu: a popup of entries placed under (or above) the anchor rectangle,
 * which is relative to the host's own layout.
 */
package io.legado.app.ui.compose.theme

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import kotlin.math.roundToInt

/**
 * Shows a scrollable popup of clickable text entries by an anchor rectangle, or nothing when
 * content is null. The position provider adds the host bounds' top-left to the anchor, centres the
 * popup on it horizontally, prefers the space below it and clamps the result into the window. Each
 * entry runs its own onClick, and dismiss requests call onDismiss.
 */
class AppTextMenuEntry(val label: String, val onClick: () -> Unit)

@Composable
internal fun AppTextMenuHost(content: AppTextMenuContent?, onDismiss: () -> Unit) {
    content ?: return
    val anchor = content.anchor
    val position = object : PopupPositionProvider {
        override fun calculatePosition(
            anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize,
        ): IntOffset {
            // Host left plus anchor centre, minus half the popup width.
            val x = anchorBounds.left + anchor.center.x.roundToInt() - popupContentSize.width / 2
            val below = anchorBounds.top + anchor.bottom.roundToInt()
            val above = anchorBounds.top + anchor.top.roundToInt() - popupContentSize.height
            // Below is kept if it fits or if above would start past the top: window 800, popup 200
            // and anchor bottom 650 give 850, so it goes above when that is not negative.
            val y = if (below + popupContentSize.height <= windowSize.height || above < 0) below else above
            // maxOf(0, …) keeps the range valid when the popup exceeds the window, pinning it to
            // 0.
            return IntOffset(
                x.coerceIn(0, maxOf(0, windowSize.width - popupContentSize.width)),
                y.coerceIn(0, maxOf(0, windowSize.height - popupContentSize.height)),
            )
        }
    }
    val colors = AppTheme.colors
    /**
     * Focusable, so key input goes to the popup while it is open.
     */
    Popup(popupPositionProvider = position, onDismissRequest = onDismiss, properties = PopupProperties(focusable = true)) {
        Surface(shape = AppTheme.DesignTokens.shapeDefault, color = colors.fillet, elevation = 6.dp) {
            Column(Modifier.widthIn(min = 120.dp).verticalScroll(rememberScrollState())) {
                content.entries.forEach { entry ->
                    Text(
                        entry.label,
                        Modifier.clickable(onClick = entry.onClick)
                            .padding(horizontal = AppTheme.DesignTokens.spacingLg, vertical = AppTheme.DesignTokens.spacingMd),
                        color = colors.primaryText,
                    )
                }
            }
        }
    }
}
