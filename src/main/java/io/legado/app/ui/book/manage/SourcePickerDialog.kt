/*
 * Shows a full-size dialog that lets the user pick one book source from a list and, optionally,
 * change a delay value. The search text is kept as local state, and the filtered list is rebuilt
 * from it each time it changes. That list is drawn as clickable rows by SourceRow. Tapping a row
 * reports the source to the caller and then closes the dialog. The overflow menu opens a separate
 * number picker, which reports the new delay through onDelayChange.
 */
package io.legado.app.ui.book.manage

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

import io.legado.app.data.entities.BookSource
import io.legado.app.ui.compose.component.AppDialog
import io.legado.app.ui.compose.component.AppDialogSizes
import io.legado.app.ui.compose.component.AppSearchField
import io.legado.app.ui.compose.component.FastScrollLazyColumn
import io.legado.app.ui.compose.component.OverflowMenu
import io.legado.app.ui.compose.component.appDialogSize
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.dialog.NumberPickerDialog

import legado.ui.generated.resources.Res
import legado.ui.generated.resources.change_source_delay
import legado.ui.generated.resources.ic_arrow_back
import legado.ui.generated.resources.search_book_source
import legado.ui.generated.resources.select_book_source

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * 选择书源弹窗。
 */
@Composable
fun SourcePickerDialog(
    sources: List<BookSource>,
    initialDelay: Int = 0,
    onSourceSelected: (BookSource) -> Unit,
    onDelayChange: (Int) -> Unit = {},
    showDelayMenu: Boolean = true,
    onDismiss: () -> Unit,
) {
    val colors = AppTheme.colors
    // Kept across recompositions; every edit in the search field writes here, which re-runs the
    // filter below.
    var searchKey by remember { mutableStateOf("") }
    // Controls the number picker shown after the dialog body; it is set only by the overflow menu
    // item and cleared by the picker's own callbacks.
    var showDelayPicker by remember { mutableStateOf(false) }
    // Recomputed only when the sources list or the key changes. Matching ignores case and succeeds
    // if any of name, group, URL or comment contains the key, with a null group or comment treated
    // as empty. For example, the key "abc" matches a source named "MyABCbooks". A key made only of
    // spaces counts as blank and returns the full list unchanged.
    val filteredSources = remember(sources, searchKey) {
        if (searchKey.isBlank()) {
            sources
        } else {
            sources.filter {
                it.bookSourceName.contains(searchKey, true) ||
                    (it.bookSourceGroup ?: "").contains(searchKey, true) ||
                    it.bookSourceUrl.contains(searchKey, true) ||
                    (it.bookSourceComment ?: "").contains(searchKey, true)
            }
        }
    }

    AppDialog(onDismiss, AppDialogSizes.properties()) {
        Surface(
            modifier = Modifier.appDialogSize(true).padding(
                start = AppTheme.DesignTokens.spacingDefault,
                top = AppTheme.DesignTokens.spacingLg,
                end = AppTheme.DesignTokens.spacingDefault,
                bottom = AppTheme.DesignTokens.spacingDefault
            ),
            shape = AppTheme.DesignTokens.dialogShape,
            color = colors.fillet
            ) {
                Column(modifier = Modifier.fillMaxSize()) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(
                                horizontal = AppTheme.DesignTokens.spacingDefault,
                                vertical = AppTheme.DesignTokens.spacingMd
                            ),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The back arrow closes the dialog without calling onSourceSelected.
                        IconButton(onClick = onDismiss) {
                            Icon(
                                painter = painterResource(Res.drawable.ic_arrow_back),
                                contentDescription = null,
                                tint = colors.primaryText
                            )
                        }
                        Text(
                            text = stringResource(Res.string.select_book_source),
                            modifier = Modifier.weight(1f),
                            color = colors.primaryText,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1
                        )
                        // When showDelayMenu is false there is no way to open the delay picker.
                        if (showDelayMenu) {
                            // The menu is closed first, then the picker flag is set, so the two
                            // popups are never open at the same time.
                            OverflowMenu { dismiss ->
                                DropdownMenuItem(onClick = {
                                    dismiss()
                                    showDelayPicker = true
                                }) {
                                    Text(stringResource(Res.string.change_source_delay))
                                }
                            }
                        }
                    }

                    AppSearchField(
                        query = searchKey,
                        onQueryChange = { searchKey = it },
                        placeholder = stringResource(Res.string.search_book_source),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = AppTheme.DesignTokens.spacingDefault)
                    )

                    // Holds the scroll position that the fast-scroll column reads and updates.
                    val state = rememberLazyListState()
                    FastScrollLazyColumn(
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        state = state
                    ) {
                        // Rows are keyed by bookSourceUrl, so URLs must be unique within the list,
                        // because Compose lazy lists reject duplicate keys. Stable keys also keep
                        // row identity when filtering removes items.
                        items(filteredSources, key = { it.bookSourceUrl }) { source ->
                            SourceRow(source) {
                                // The selection is reported before the dismissal, so the caller
                                // receives the source while the dialog is still shown.
                                onSourceSelected(source)
                                onDismiss()
                            }
                        }
                    }
                }
        }
    }

    // The picker is placed outside AppDialog, so it can appear while the dialog stays open. It
    // always opens at initialDelay, so a newly confirmed value shows next time only if the caller
    // passes it back in. Confirming passes the chosen value, within 0 to 9999, to onDelayChange
    // and then hides the picker. Dismissing hides it without changing anything.
    if (showDelayPicker) {
        NumberPickerDialog(
            title = stringResource(Res.string.change_source_delay),
            value = initialDelay,
            range = 0..9999,
            onConfirm = {
                onDelayChange(it)
                showDelayPicker = false
            },
            onDismiss = { showDelayPicker = false }
        )
    }
}

/**
 * Draws one full-width, tappable line for a source, showing its disPlayNameGroup text on a single
 * line and cutting off long text with an ellipsis.
 */
@Composable
private fun SourceRow(source: BookSource, onClick: () -> Unit) {
    val colors = AppTheme.colors
    // The clickable modifier comes before the padding, so the padded area also responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(
                horizontal = AppTheme.DesignTokens.spacingLg,
                vertical = AppTheme.DesignTokens.spacingMd
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = source.disPlayNameGroup,
            modifier = Modifier.weight(1f),
            color = colors.primaryText,
            fontSize = 15.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
