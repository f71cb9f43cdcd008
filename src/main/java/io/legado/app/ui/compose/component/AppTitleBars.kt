/*
 * Title bars: a screen bar (back arrow, title or search content, actions, overflow) and a dialog
 * bar (title, subtitle, optional edit and close buttons, actions).
 */
package io.legado.app.ui.compose.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.legado.app.ui.compose.platform.platformStatusBarPadding
import io.legado.app.ui.compose.theme.AppTheme

/**
 * onBackClick defaults to onBack, so either name works, and the back arrow appears only when the
 * resolved callback is non-null. The bar sits below the status bar padding and is at least 56dp
 * high.
 */
@Composable
fun AppTitleBar(
    title: String,
    onBack: (() -> Unit)? = null,
    onBackClick: (() -> Unit)? = onBack,
    searchContent: (@Composable () -> Unit)? = null,
    overflowActions: (@Composable () -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    val c = AppTheme.colors
    BoxWithConstraints(Modifier.fillMaxWidth()) {
    // Half of the full measured width, taken before the row's own padding.
    val maxActionsWidth = maxWidth / 2
    Row(
        Modifier.fillMaxWidth().background(c.background).platformStatusBarPadding().heightIn(min = 56.dp)
            .padding(horizontal = AppTheme.DesignTokens.spacingXs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBackClick != null) {
            IconButton(onClick = onBackClick) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = c.primaryText) }
        }
        // The title takes a modifier so the caller can choose whether it is weighted.
        val titleText = @Composable { m: Modifier ->
            Text(title, m.padding(horizontal = AppTheme.DesignTokens.spacingDefault), color = c.primaryText,
                fontSize = 18.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // With search content, the title keeps its natural width and the search box gets the
        // weighted space. Without it, the title fills the remaining space.
        if (searchContent != null) {
            titleText(Modifier)
            Box(Modifier.weight(1f)) { searchContent() }
        } else titleText(Modifier.weight(1f))
        // Actions take what they need, at most half the bar, so a search field there keeps the title.
        Row(Modifier.widthIn(max = maxActionsWidth), Arrangement.End, Alignment.CenterVertically) {
            actions()
            // The overflow actions come last, so they sit at the far end after the other actions.
            overflowActions?.invoke()
        }
    }
    }
}

/**
 * The close callbacks chain as onClose, then onDismiss, then onCloseClick, then onBack, so any one
 * name works and a name later in the chain overrides the earlier ones. actions chain from action
 * through trailing in the same way.
 */
@Composable
fun DialogTitleBar(
    title: String,
    subTitle: String? = null,
    onClose: (() -> Unit)? = null,
    editable: Boolean = false,
    onEdit: () -> Unit = {},
    onDismiss: (() -> Unit)? = onClose,
    onCloseClick: (() -> Unit)? = onDismiss,
    onBack: (() -> Unit)? = onCloseClick,
    action: (@Composable RowScope.() -> Unit)? = null,
    trailing: (@Composable RowScope.() -> Unit)? = action,
    actions: @Composable RowScope.() -> Unit = trailing ?: {},
) {
    val c = AppTheme.colors
    Row(
        Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(start = AppTheme.DesignTokens.spacingLg, end = AppTheme.DesignTokens.spacingXs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight with fill = false lets a long title ellipsize, while a short one leaves
                // the edit icon right next to the text.
                Text(title, Modifier.weight(1f, fill = false), color = c.primaryText, fontSize = 18.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (editable) {
                    IconButton(onClick = onEdit) { Icon(Icons.Filled.Edit, null, tint = c.secondaryText) }
                }
            }
            // The subtitle is shown only when it is non-empty.
            if (!subTitle.isNullOrEmpty()) Text(subTitle, color = c.secondaryText, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The actions come before the close button, which appears only when the resolved onBack is
        // non-null.
        actions()
        if (onBack != null) {
            IconButton(onClick = onBack) { Icon(Icons.Filled.Close, null, tint = c.primaryText) }
        }
    }
}
