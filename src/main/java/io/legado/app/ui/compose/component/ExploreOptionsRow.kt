/*
 * Shows explore options as horizontally scrolling rows of chip buttons and lets the user change
 * their selections in place. Single-select options change when a chip is tapped. Multi-select
 * options show only their chosen chips and open a searchable dialog for editing. Choices are
 * written straight into the ExploreOption objects, and each effective change bumps a local
 * revision counter and then calls onOptionSelected, so the caller hears only about real changes.
 */
package io.legado.app.ui.compose.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp
import io.legado.app.model.webBook.ExploreOption
import io.legado.app.ui.compose.theme.AppTheme
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.cancel
import legado.ui.generated.resources.clear
import legado.ui.generated.resources.ok
import legado.ui.generated.resources.search
import org.jetbrains.compose.resources.stringResource

@Composable
fun ExploreOptionsRow(
    options: List<ExploreOption>,
    optionsVersion: Int,
    onOptionSelected: () -> Unit
) {
    // With no options nothing is drawn, not even the dialog.
    if (options.isEmpty()) return

    // Bumped after a selection changes so the row snapshots are rebuilt
    var revision by remember { mutableIntStateOf(0) }
    // Holds the name of the multi-select option whose dialog is open, or null when no dialog is
    // open.
    var dialogOptionName by remember { mutableStateOf<String?>(null) }
    // ExploreOption fields are mutated directly, which Compose does not observe. These copies are
    // rebuilt when the option list, optionsVersion or revision changes, and that rebuild is what
    // makes the rows redraw after a change.
    val rows = remember(options, optionsVersion, revision) {
        options.map { OptionRowSnapshot(it, it.selectedValues.toSet(), it.selectedValue) }
    }

    Column(Modifier.fillMaxWidth()) {
        rows.forEach { (option, selectedValues, selectedValue) ->
            key(option.name) {
                val rowScrollState = rememberScrollState()
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rowScrollState)
                        .horizontalMouseWheel(rowScrollState)
                        .then(
                            if (option.multiSelect) {
                                // For multi-select options the whole row, not just its chips,
                                // opens the dialog.
                                Modifier.clickable { dialogOptionName = option.name }
                            } else {
                                Modifier
                            }
                        )
                        .padding(
                            horizontal = AppTheme.DesignTokens.spacingDefault,
                            vertical = AppTheme.DesignTokens.spacingXs
                        ),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (option.multiSelect) {
                        AppFilletTextButton(
                            text = option.name,
                            modifier = Modifier.alpha(0.8f),
                            onClick = { dialogOptionName = option.name }
                        )
                        // Only chosen values get a chip, so a multi-select option with nothing
                        // chosen shows just its name button.
                        option.options.forEach { (text, value) ->
                            if (selectedValues.contains(value)) {
                                AppFilletTextButton(
                                    text = text,
                                    onClick = { dialogOptionName = option.name }
                                )
                            }
                        }
                    } else {
                        // Tapping the name resets the option, and only a true result from
                        // resetToDefault triggers the redraw and the callback.
                        AppFilletTextButton(
                            text = option.name,
                            modifier = Modifier.alpha(0.8f),
                            onClick = {
                                if (option.resetToDefault()) {
                                    revision++
                                    onOptionSelected()
                                }
                            }
                        )
                        option.options.forEach { (text, value) ->
                            AppFilletTextButton(
                                text = text,
                                modifier = Modifier.alpha(if (selectedValue == value) 1f else 0.5f),
                                onClick = {
                                    if (option.selectedValue != value) {
                                        // The check above reads the live value, so tapping the
                                        // already chosen chip changes nothing and sends no
                                        // callback.
                                        option.selectedValue = value
                                        revision++
                                        onOptionSelected()
                                    }
                                }
                            )
                        }
                    }
                }
            }
        }
    }

    // The dialog is found by name among the live options. If no multi-select option has that name,
    // no dialog is drawn even though dialogOptionName stays set.
    val dialogOption = options.firstOrNull { it.multiSelect && it.name == dialogOptionName }
    if (dialogOption != null) {
        MultiSelectOptionDialog(
            option = dialogOption,
            onDismiss = { dialogOptionName = null },
            onChanged = {
                revision++
                onOptionSelected()
            }
        )
    }
}

/**
 * Frozen copy of one option's selection, taken when the rows are rebuilt, so drawing a row does
 * not read the option's live collections.
 */
private data class OptionRowSnapshot(
    val option: ExploreOption,
    val selectedValues: Set<String>,
    val selectedValue: String?
)

@Composable
private fun MultiSelectOptionDialog(
    option: ExploreOption,
    onDismiss: () -> Unit,
    onChanged: () -> Unit
) {
    /**
     * The query and the draft selection start fresh when a different option is passed in.
     */
    var query by remember(option) { mutableStateOf("") }
    /**
     * The draft holds edits, and the option itself is only written when OK is pressed.
     */
    var selectedValues by remember(option) {
        mutableStateOf(option.selectedValues.toSet())
    }
    val visibleOptions = remember(option, query) {
        val keyword = query.trim()
        // A query of only spaces shows every choice. A query of "  ab " is trimmed to "ab" and
        // matches either the label or the value, ignoring case.
        if (keyword.isEmpty()) {
            option.options
        } else {
            option.options.filter { (text, value) ->
                text.contains(keyword, ignoreCase = true) ||
                        value.contains(keyword, ignoreCase = true)
            }
        }
    }
    val containerHeight = LocalWindowInfo.current.containerSize.height
    val density = LocalDensity.current
    /**
     * The list may take half the window height. For example, 2000 px at density 2.5 gives 1000 px,
     * which is 400 dp.
     */
    val maxListHeight = remember(containerHeight, density) {
        with(density) { (containerHeight / 2).toDp() }
    }

    AppAlertDialog(
        onDismiss = onDismiss,
        title = option.name,
        neutralButton = AlertButton(
            text = stringResource(Res.string.clear),
            onClick = {
                if (option.selectedValues.isNotEmpty()) {
                    // Clear empties the live option directly rather than the draft, and it reports
                    // a change only if something was selected.
                    option.selectedValues.clear()
                    onChanged()
                }
            }
        ),
        dismissButton = AlertButton(stringResource(Res.string.cancel)),
        confirmButton = AlertButton(
            text = stringResource(Res.string.ok),
            onClick = {
                if (selectedValues != option.selectedValues) {
                    // The contents are replaced in place, so the same collection object stays on
                    // the option.
                    option.selectedValues.clear()
                    option.selectedValues.addAll(selectedValues)
                    onChanged()
                }
            }
        )
    ) {
        AppSearchField(
            value = query,
            onValueChange = { query = it },
            placeholder = stringResource(Res.string.search),
            modifier = Modifier.padding(
                start = AppTheme.DesignTokens.spacingDefault,
                top = AppTheme.DesignTokens.spacingDefault,
                end = 0.dp,
                bottom = AppTheme.DesignTokens.spacingXs
            )
        )
        // The fixed height with vertical scrolling keeps long choice lists inside the dialog.
        FlowRow(
            modifier = Modifier
                .height(maxListHeight)
                .verticalScroll(rememberScrollState())
                .padding(
                    horizontal = AppTheme.DesignTokens.spacingDefault,
                    vertical = AppTheme.DesignTokens.spacingXs
                )
        ) {
            visibleOptions.forEach { (text, value) ->
                val selected = selectedValues.contains(value)
                AppFilletTextButton(
                    text = text,
                    modifier = Modifier.alpha(if (selected) 1f else 0.5f),
                    onClick = {
                        selectedValues = if (selected) {
                            // Each tap assigns a new set, and that new state value is what makes
                            // the chip highlights recompose.
                            selectedValues - value
                        } else {
                            selectedValues + value
                        }
                    }
                )
            }
        }
    }
}
