/*
 * The node menu of the JSON tree: open the node (its subtree, or a leaf's value) or copy it.
 */
package io.legado.app.ui.compose.component.code

import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.sebastianneubauer.jsontree.JsonTreeItem
import io.legado.app.ui.compose.component.AppDropdownMenu
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.root.PlatformCapabilityProviders
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.copy
import org.jetbrains.compose.resources.stringResource

/**
 * The menu is always expanded while composed; the caller removes it from composition to close it.
 * Both entries call onDismiss before doing anything else. The first entry shows the node's path
 * and hands the node to onSelect.
 */
@Composable
internal fun JsonPathMenu(item: JsonTreeItem, onDismiss: () -> Unit, onSelect: (JsonTreeItem) -> Unit) {
    val c = AppTheme.colors
    AppDropdownMenu(expanded = true, onDismissRequest = onDismiss) {
        DropdownMenuItem(onClick = { onDismiss(); onSelect(item) }) { Text(item.path, color = c.primaryText) }
        // Copies the subtree's text when the node has one, otherwise its value, otherwise an empty
        // string.
        DropdownMenuItem(onClick = {
            onDismiss()
            PlatformCapabilityProviders.get().copyToClipboard(item.subtreeElement?.toString() ?: item.value.orEmpty())
        }) { Text(stringResource(Res.string.copy), color = c.primaryText) }
    }
}
