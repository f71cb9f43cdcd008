/*
 * Provides two outlined, single-line, centred 14sp text chips. StrokeTextChip reacts to a tap and
 * an optional long press, and RadioChip is a selectable option that fills with the theme accent
 * when checked.
 */
package io.legado.app.ui.compose.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.utils.ColorUtils

/**
 * Draws a thin outline in textColor. clip comes before border and the click modifier, so the
 * outline and the press feedback follow the rounded shape. Padding comes last, so the outlined,
 * clickable area includes it. When onLongClick is null, only taps are handled.
 */
@Composable
fun StrokeTextChip(
    text: String,
    modifier: Modifier = Modifier,
    textColor: Color = AppTheme.colors.secondaryText,
    cornerRadius: Dp = AppTheme.DesignTokens.radiusSm,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(cornerRadius)
    Text(
        text = text,
        modifier = modifier
            .clip(shape)
            .border(AppTheme.DesignTokens.strokeThin, textColor, shape)
            .combinedClickable(onLongClick = onLongClick, onClick = onClick)
            .padding(
                horizontal = AppTheme.DesignTokens.spacingDefault,
                vertical = AppTheme.DesignTokens.spacingXs,
            ),
        color = textColor,
        fontSize = 14.sp,
        textAlign = TextAlign.Center,
        maxLines = 1,
    )
}

/**
 * 单选描边胶囊。
 *
 * 选中时以 `accent` 填充与描边，文字按 `accent` 明暗取黑或白；未选中时透明填充，
 * 以 `textColor` 描边与显示文字。语义为单选（[Role.RadioButton]），圆角 2dp。
 */
@Composable
fun RadioChip(
    text: String,
    checked: Boolean,
    modifier: Modifier = Modifier,
    textColor: Color = AppTheme.colors.primaryText,
    onClick: () -> Unit,
) {
    // The accent is read from the theme rather than passed in, so every RadioChip uses the same
    // checked colour.
    val accent = AppTheme.colors.accent
    val onAccent = if (ColorUtils.isColorLight(accent.toArgb())) Color.Black else Color.White
    // The 2dp radius is fixed here instead of taken from a design token.
    val shape = RoundedCornerShape(2.dp)
    Text(
        text = text,
        modifier = modifier
            .clip(shape)
            .background(if (checked) accent else Color.Transparent)
            .border(
                AppTheme.DesignTokens.strokeMedium,
                if (checked) accent else textColor,
                shape,
            )
            .clickable(role = Role.RadioButton, onClick = onClick)
            .padding(AppTheme.DesignTokens.spacingXs),
        color = if (checked) onAccent else textColor,
        fontSize = 14.sp,
        textAlign = TextAlign.Center,
        maxLines = 1,
    )
}
