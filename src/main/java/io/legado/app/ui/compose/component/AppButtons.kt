/*
 * Text buttons in theme colours: plain, outlined, and the rounded "fillet" chip.
 */
package io.legado.app.ui.compose.component

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import io.legado.app.ui.compose.theme.AppTheme

/**
 * Uses the given label colour, or the theme accent when it is Color.Unspecified. A disabled button
 * shows the same colour at 40% alpha.
 */
@Composable
fun AppTextButton(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val c = color.takeOrElse { AppTheme.colors.accent }
    TextButton(onClick = onClick, modifier = modifier, enabled = enabled) {
        Text(text, color = if (enabled) c else c.copy(alpha = 0.4f), fontSize = 15.sp)
    }
}

/**
 * A transparent button with a thin accent border and accent text, on the theme's default shape.
 */
@Composable
fun AppOutlinedButton(onClick: () -> Unit, text: String, modifier: Modifier = Modifier) {
    val c = AppTheme.colors
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        shape = AppTheme.DesignTokens.shapeDefault,
        border = BorderStroke(AppTheme.DesignTokens.strokeThin, c.accent),
        colors = ButtonDefaults.outlinedButtonColors(backgroundColor = Color.Transparent, contentColor = c.accent),
    ) { Text(text) }
}

/**
 * The order of modifiers sets the touch area. The outer spacingXs padding lies outside the clip,
 * background and click target, while the inner padding lies inside the tinted, clickable area.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun AppFilletTextButton(
    text: String,
    modifier: Modifier = Modifier,
    singleLine: Boolean = true,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    val c = AppTheme.colors
    // A long press is handled only when onLongClick is non-null. With singleLine set to false the
    // text may wrap freely.
    Text(
        text,
        modifier
            .padding(AppTheme.DesignTokens.spacingXs)
            .clip(AppTheme.DesignTokens.shapeDefault)
            .background(c.accent.copy(alpha = 0.12f))
            .combinedClickable(onLongClick = onLongClick, onClick = onClick)
            .padding(horizontal = AppTheme.DesignTokens.spacingMd, vertical = AppTheme.DesignTokens.spacingSm),
        color = c.primaryText,
        fontSize = 14.sp,
        maxLines = if (singleLine) 1 else Int.MAX_VALUE,
        overflow = TextOverflow.Ellipsis,
    )
}
