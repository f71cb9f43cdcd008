/*
 * Shows the book source groups read from the database and lets the user add, rename or delete
 * them. Groups come from a DAO flow collected into local state, so the list is only ever rebuilt
 * from what the flow emits. One nullable pair holds all edit state. When it is null the group list
 * is shown. When it is set, the list is replaced by a name field with cancel and ok buttons.
 * Confirming calls addGroup or upGroup on a view model built from the composable's coroutine
 * scope. The delete action on a row calls delGroup straight away.
 */
package io.legado.app.ui.book.source.manage

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import io.legado.app.data.AppDbProviders
import io.legado.app.ui.compose.component.AppDialog
import io.legado.app.ui.compose.component.AppDialogSizes
import io.legado.app.ui.compose.component.AppTextButton
import io.legado.app.ui.compose.component.AppUnderlineTextField
import io.legado.app.ui.compose.component.DialogTitleBar
import io.legado.app.ui.compose.component.appDialogSize
import io.legado.app.ui.compose.theme.AppTheme
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.add
import legado.ui.generated.resources.cancel
import legado.ui.generated.resources.delete
import legado.ui.generated.resources.edit
import legado.ui.generated.resources.group_manage
import legado.ui.generated.resources.group_name
import legado.ui.generated.resources.ic_add
import legado.ui.generated.resources.ok

@Composable
fun BookSourceGroupManageDialog(
    onDismiss: () -> Unit
) {
    val colors = AppTheme.colors
    val scope = rememberCoroutineScope()
    // The view model is given the scope from rememberCoroutineScope, which is cancelled when the
    // dialog leaves composition, and it is only rebuilt if that scope instance changes.
    val viewModel = remember(scope) { BookSourceViewModelShared(scope) }
    var groups by remember { mutableStateOf<List<String>>(emptyList()) }
    // LaunchedEffect(Unit) starts once per entry into composition, and collect suspends until that
    // effect is cancelled. Until the first emission arrives, groups stays empty and the list shows
    // no rows.
    LaunchedEffect(Unit) {
        AppDbProviders.get().bookSourceDao.flowGroups().collect { groups = it }
    }
    // first: original group name (null when adding), second: name being edited
    var editing by remember { mutableStateOf<Pair<String?, String>?>(null) }
    AppDialog(onDismissRequest = onDismiss, AppDialogSizes.properties()) {
        Surface(
            modifier = Modifier.appDialogSize(),
            shape = AppTheme.DesignTokens.shapeDefault,
            color = colors.fillet
        ) {
            Column {
                // The add action sets the pair to null and an empty name, which means a new group.
                // The blank name keeps ok disabled until the user types something.
                DialogTitleBar(
                    title = stringResource(Res.string.group_manage),
                    onDismiss = onDismiss,
                    actions = {
                        IconButton(onClick = { editing = null to "" }) {
                            Icon(
                                painter = painterResource(Res.drawable.ic_add),
                                contentDescription = stringResource(Res.string.add),
                                tint = colors.primaryText
                            )
                        }
                    })
                // The state is copied to a local val so the null check smart-casts for this
                // composition. The click and change lambdas below still read editing with !! so
                // they use the latest value when they run.
                val currentEditing = editing
                if (currentEditing != null) {
                    Column(
                        modifier = Modifier.padding(
                            AppTheme.DesignTokens.spacingDefault,
                            AppTheme.DesignTokens.spacingLg,
                            AppTheme.DesignTokens.spacingDefault,
                            AppTheme.DesignTokens.spacingDefault
                        )
                    ) {
                        // Each keystroke keeps first, the original name or null, and replaces only
                        // second. The !! holds because this field exists only while editing is
                        // non-null.
                        AppUnderlineTextField(
                            currentEditing.second,
                            { editing = editing!!.first to it },
                            Modifier.fillMaxWidth(),
                            stringResource(Res.string.group_name),
                            singleLine = true
                        )
                        Row(modifier = Modifier.fillMaxWidth().padding(top = AppTheme.DesignTokens.spacingDefault), horizontalArrangement = Arrangement.End) {
                            AppTextButton(
                                stringResource(Res.string.cancel),
                                onClick = { editing = null });
                            // The new name is trimmed before saving, so "  Fav " is stored as
                            // "Fav". A null first calls addGroup, and a non-null first calls
                            // upGroup(old, new) even if the name is unchanged. Either path then
                            // clears editing, which brings back the list.
                            AppTextButton(stringResource(Res.string.ok), enabled = currentEditing.second.isNotBlank(), onClick = {
                                val (old, newName) = editing!!
                                val new = newName.trim()
                                if (old == null) viewModel.addGroup(new) else viewModel.upGroup(
                                    old,
                                    new
                                ); editing = null
                            })
                        }
                    }
                } else {
                    // Height is capped at 400dp so a long list of groups scrolls inside the dialog
                    // instead of growing past it.
                    LazyColumn(modifier = Modifier.heightIn(max = 400.dp)) {
                        // Rows are keyed by the group name so each row keeps its identity when the
                        // flow emits a new list.
                        items(groups, key = { it }) { group ->
                            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = AppTheme.DesignTokens.spacingLg, vertical = AppTheme.DesignTokens.spacingMd), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    group,
                                    modifier = Modifier.weight(1f),
                                    color = colors.primaryText,
                                    fontSize = 16.sp
                                )
                                Text(
                                    stringResource(Res.string.edit),
                                    modifier = Modifier.clickable {
                                        // Renaming starts with the field prefilled with the
                                        // current name. The original name is also kept in first,
                                        // so upGroup knows which group to replace after the text
                                        // changes.
                                        editing = group to group
                                    }.padding(AppTheme.DesignTokens.spacingDefault),
                                    color = colors.secondaryText,
                                    fontSize = 14.sp
                                )
                                Text(
                                    stringResource(Res.string.delete),
                                    modifier = Modifier.clickable {
                                        // Nothing here removes the row from groups locally. The
                                        // row disappears only when flowGroups emits a list without
                                        // it.
                                        viewModel.delGroup(
                                            group
                                        )
                                    }.padding(AppTheme.DesignTokens.spacingDefault),
                                    color = colors.secondaryText,
                                    fontSize = 14.sp
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
