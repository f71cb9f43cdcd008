/*
 * Dropdown menu in theme colours, and a "more" button that opens one.
 */
package io.legado.app.ui.compose.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.DropdownMenu
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import io.legado.app.ui.compose.platform.BackLayerHandler
import io.legado.app.ui.compose.theme.AppTheme

@Composable
fun AppDropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Esc closes the menu rather than the screen under it.
    BackLayerHandler(expanded, onDismissRequest)
    DropdownMenu(expanded, onDismissRequest, modifier.background(AppTheme.colors.fillet), content = content)
}

/** The content gets a callback that closes the menu. */
@Composable
fun OverflowMenu(content: @Composable ColumnScope.(dismiss: () -> Unit) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { expanded = true }) {
            Icon(Icons.Filled.MoreVert, null, tint = AppTheme.colors.primaryText)
        }
        AppDropdownMenu(expanded, { expanded = false }) { content { expanded = false } }
    }
}
