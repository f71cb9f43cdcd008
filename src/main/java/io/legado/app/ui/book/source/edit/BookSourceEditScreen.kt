/*
 * The book source editor: a tab per rule group, a text field per rule (a check box for switches),
 * save, and a menu to copy or paste the source as JSON, debug it, log in or set its variable.
 */
package io.legado.app.ui.book.source.edit

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Tab
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.legado.app.ui.compose.component.AppCheckbox
import io.legado.app.ui.compose.component.AppScrollTabRow
import io.legado.app.ui.compose.component.AppTextField
import io.legado.app.ui.compose.component.AppTitleBar
import io.legado.app.ui.compose.component.OverflowMenu
import io.legado.app.ui.compose.theme.AppTheme
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.chapter_list
import legado.ui.generated.resources.copy_rule
import legado.ui.generated.resources.debug_source
import legado.ui.generated.resources.discovery
import legado.ui.generated.resources.edit
import legado.ui.generated.resources.login
import legado.ui.generated.resources.main_body
import legado.ui.generated.resources.paste_rule
import legado.ui.generated.resources.review
import legado.ui.generated.resources.search
import legado.ui.generated.resources.set_source_variable
import legado.ui.generated.resources.source_tab_base
import legado.ui.generated.resources.source_tab_info
import org.jetbrains.compose.resources.stringResource

/**
 * Same order as bookSourceEditTabs; one tab index picks both the label and the field list.
 */
private val tabNames = listOf(
    Res.string.source_tab_base, Res.string.search, Res.string.discovery, Res.string.source_tab_info,
    Res.string.chapter_list, Res.string.main_body, Res.string.review,
)

/** [maxLines] caps the height of each rule field (the source editor setting). */
@Composable
fun BookSourceEditScreen(
    fields: Map<String, String>,
    maxLines: Int,
    onChange: (String, String) -> Unit,
    onBack: () -> Unit,
    onSave: () -> Unit,
    onCopy: () -> Unit,
    onPaste: () -> Unit,
    onDebug: () -> Unit,
    onLogin: () -> Unit,
    onVariable: () -> Unit,
) {
    val c = AppTheme.colors
    // rememberSaveable keeps the selected tab when the state is saved and restored.
    var tab by rememberSaveable { mutableStateOf(0) }
    Column(Modifier.fillMaxSize()) {
        // The overflow menu closes before it runs the chosen action.
        AppTitleBar(
            title = stringResource(Res.string.edit),
            onBack = onBack,
            overflowActions = {
                OverflowMenu { dismiss ->
                    listOf(Res.string.copy_rule to onCopy, Res.string.paste_rule to onPaste, Res.string.debug_source to onDebug,
                        Res.string.login to onLogin, Res.string.set_source_variable to onVariable).forEach { (name, action) ->
                        DropdownMenuItem({ dismiss(); action() }) { Text(stringResource(name), color = c.primaryText) }
                    }
                }
            },
        ) {
            IconButton(onClick = onSave) { Icon(Icons.Filled.Save, null, tint = c.primaryText) }
        }
        AppScrollTabRow(tabNames.size, tab, c.accent) { i ->
            Tab(i == tab, { tab = i }, text = { Text(stringResource(tabNames[i]), color = c.primaryText) })
        }
        // Below 100 lines, each field's height is capped at maxLines*20+36 dp; for example, 5
        // gives 136 dp. At 100 or more there is no cap.
        val height = if (maxLines < 100) (maxLines * 20 + 36).dp else Dp.Unspecified
        LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = AppTheme.DesignTokens.spacingLg)) {
            // Field names are unique within a tab, so each one serves as the item key.
            items(bookSourceEditTabs[tab], key = { it }) { key ->
                if (isBooleanField(key)) {
                    // A missing value or any text other than "true" shows as unchecked.
                    val on = fields[key].toBoolean()
                    // Tapping the whole row writes "true" or "false" as text, which bookSourceOf
                    // turns back into a Boolean.
                    Row(Modifier.fillMaxWidth().clickable { onChange(key, (!on).toString()) }, verticalAlignment = Alignment.CenterVertically) {
                        // The checkbox has no click handler of its own, so the row handles every
                        // tap.
                        AppCheckbox(on, null)
                        Text(key, color = c.primaryText)
                    }
                } else {
                    // The label drops the group prefix: "ruleSearch.bookList" shows as "bookList".
                    // The source's own fields have no dot and keep their full name.
                    AppTextField(fields[key].orEmpty(), { onChange(key, it) },
                        Modifier.fillMaxWidth().heightIn(max = height).padding(vertical = AppTheme.DesignTokens.spacingXs),
                        label = key.substringAfter('.'))
                }
            }
        }
    }
}
