/*
 * Renders one row of the replace-group list: the group name followed by edit and delete text
 * buttons. A lazy list calls Content with each index, and the row reads its group from the shared
 * items list. Tapping edit writes a pair into the editing state passed in; tapping delete passes
 * the group name to onDeleteGroup.
 */
package io.legado.app.ui.route

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import io.legado.app.ui.compose.theme.AppColors
import io.legado.app.ui.compose.theme.AppTheme
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.delete
import legado.ui.generated.resources.edit
import org.jetbrains.compose.resources.stringResource

internal class ReplaceGroupItemContent(
    private val items: List<String>,
    private val colors: AppColors,
    private val onDeleteGroup: (String) -> Unit,
    private val editing: MutableState<Pair<String, String>?>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must lie within items, or this lookup throws.
        val group = items[index]
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = AppTheme.DesignTokens.spacingLg, vertical = AppTheme.DesignTokens.spacingMd),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // The weight gives the name all width the two buttons leave, so long names wrap and
            // keep the buttons at the end.
            Text(text = group, modifier = Modifier.weight(1f), color = colors.primaryText, fontSize = 16.sp)
            // Editing starts with the old and new name both set to the current group
            val onEdit = remember(group) { { editing.value = group to group } }
            Text(
                text = stringResource(Res.string.edit),
                modifier = Modifier.clickable(onClick = onEdit).padding(AppTheme.DesignTokens.spacingDefault),
                color = colors.secondaryText,
                fontSize = 14.sp
            )
            // Keyed on both the callback and the group, so the same lambda is kept across
            // recompositions until either one changes.
            val onDelete = remember(onDeleteGroup, group) { { onDeleteGroup(group) } }
            Text(
                text = stringResource(Res.string.delete),
                modifier = Modifier.clickable(onClick = onDelete).padding(AppTheme.DesignTokens.spacingDefault),
                color = colors.secondaryText,
                fontSize = 14.sp
            )
        }
    }
}
