/*
 * A rounded single-line search box, and a text field with a suggestion dropdown.
 */
package io.legado.app.ui.compose.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.legado.app.ui.compose.theme.AppTheme

/**
 * Stateless: the caller holds the text. query and onQueryChange default to value and
 * onValueChange, so either pair can be passed. When both are given, only the query pair drives the
 * field.
 */
@Composable
fun AppSearchField(
    value: String = "",
    onValueChange: (String) -> Unit = {},
    placeholder: String? = null,
    modifier: Modifier = Modifier,
    textFieldModifier: Modifier = Modifier,
    onSearch: (() -> Unit)? = null,
    query: String = value,
    onQueryChange: (String) -> Unit = onValueChange,
) {
    val c = AppTheme.colors
    Row(
        modifier.heightIn(min = 36.dp).background(c.fillet, AppTheme.DesignTokens.shapeDefault)
            .padding(horizontal = AppTheme.DesignTokens.spacingDefault),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The search icon is decorative and has no content description.
        Icon(Icons.Filled.Search, null, Modifier.size(18.dp), tint = c.secondaryText)
        Box(Modifier.weight(1f).padding(horizontal = AppTheme.DesignTokens.spacingXs)) {
            // The placeholder is drawn beneath the field in the same Box and only while the query
            // is empty, so it disappears with the first character.
            if (query.isEmpty() && placeholder != null) Text(placeholder, color = c.secondaryText, fontSize = 14.sp, maxLines = 1)
            BasicTextField(
                value = query,
                onValueChange = onQueryChange,
                // Enter runs onSearch through the search IME action (once).
                modifier = textFieldModifier.fillMaxWidth(),
                singleLine = true,
                textStyle = TextStyle(color = c.primaryText, fontSize = 14.sp),
                cursorBrush = SolidColor(c.accent),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { onSearch?.invoke() }),
            )
        }
        // The clear icon appears only when there is text. It sends "" through onQueryChange, so
        // the field empties only once the caller updates query.
        if (query.isNotEmpty()) {
            Icon(Icons.Filled.Close, null, Modifier.size(18.dp).clickable { onQueryChange("") }, tint = c.secondaryText)
        }
    }
}

/**
 * Suggestions are the values that contain the current text, ignoring case, minus any exact
 * case-sensitive match. For example, with "ab" and ["Abc", "ab", "xy"], only "Abc" is offered.
 * Empty text matches every value except "".
 */
@Composable
fun AppAutoCompleteField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    values: List<String> = emptyList(),
) {
    // Typing opens the menu, the arrow toggles it, and picking an item or dismissing closes it.
    var expanded by remember { mutableStateOf(false) }
    val matches = values.filter { it != value && it.contains(value, ignoreCase = true) }
    Box(modifier) {
        AppTextField(
            value = value,
            onValueChange = { onValueChange(it); expanded = true },
            modifier = Modifier.fillMaxWidth(),
            label = label,
            singleLine = true,
            trailingIcon = {
                IconButton(onClick = { expanded = !expanded }) { Icon(Icons.Filled.ArrowDropDown, null) }
            },
        )
        // expanded can stay true while nothing matches; the menu is then simply not shown.
        AppDropdownMenu(expanded = expanded && matches.isNotEmpty(), onDismissRequest = { expanded = false }) {
            matches.forEach { item ->
                DropdownMenuItem(onClick = { onValueChange(item); expanded = false }) {
                    Text(item, color = AppTheme.colors.primaryText)
                }
            }
        }
    }
}
