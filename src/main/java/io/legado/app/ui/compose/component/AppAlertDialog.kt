/*
 * Builds alert-style and list-selector dialogs. AppAlertDialog places AppAlertDialogContent inside
 * AppDialog and sizes it with appDialogSize. AppSelectorDialog passes an AppSelectorList in as the
 * alert's custom content. The content stacks an optional title, scrollable message, custom content
 * and a button row. Every button goes through AlertTextButton, and the dialog window and its
 * buttons share one onDismissRequest.
 */
package io.legado.app.ui.compose.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import io.legado.app.ui.compose.theme.AppTheme

/**
 * widthFraction reaches the content only through appDialogSize, because passing a modifier
 * replaces AppAlertDialogContent's default fillMaxWidth sizing.
 */
@Composable
fun AppAlertDialog(
    onDismissRequest: () -> Unit = {},
    title: String? = null,
    text: String? = null,
    confirmButton: AlertButton? = null,
    dismissButton: AlertButton? = null,
    neutralButton: AlertButton? = null,
    properties: DialogProperties = AppDialogSizes.properties(),
    widthFraction: Float = 1f,
    onDismiss: (() -> Unit)? = null,
    confirm: AlertButton? = confirmButton,
    dismiss: AlertButton? = dismissButton,
    content: (@Composable () -> Unit)? = null
) {
    val onDismissRequest = onDismiss ?: onDismissRequest
    AppDialog(
        onDismissRequest = onDismissRequest,
        properties = properties
    ) {
        AppAlertDialogContent(
            onDismissRequest = onDismissRequest,
            title = title,
            message = text,
            okButton = confirm,
            cancelButton = dismiss,
            neutralButton = neutralButton,
            modifier = Modifier.appDialogSize(widthFraction = widthFraction),
            content = content
        )
    }
}

/**
 * Each section is drawn only when its argument is non-null, so with all of them null just the
 * padded Surface remains. widthFraction only feeds the default modifier and has no effect once a
 * modifier is passed.
 */
@Composable
fun AppAlertDialogContent(
    onDismissRequest: () -> Unit,
    title: String? = null,
    message: String? = null,
    okButton: AlertButton? = null,
    cancelButton: AlertButton? = null,
    neutralButton: AlertButton? = null,
    widthFraction: Float = 1f,
    modifier: Modifier = Modifier.fillMaxWidth(widthFraction),
    content: (@Composable () -> Unit)? = null
) {
    val colors = AppTheme.colors

    Surface(
        modifier = modifier,
        shape = AppTheme.DesignTokens.shapeDefault,
        color = colors.fillet
    ) {
        Column(
            modifier = Modifier.padding(AppTheme.DesignTokens.spacingDefault)
        ) {
            if (title != null) {
                Text(
                    text = title,
                    modifier = Modifier.padding(AppTheme.DesignTokens.spacingDefault),
                    color = colors.primaryText,
                    fontSize = 20.sp
                )
            }

            if (message != null) {
                // weight(1f, fill = false) caps the message at the height left over by the title
                // and buttons, and lets it shrink to short text. verticalScroll lets long text
                // scroll instead of pushing the button row out of the dialog.
                Text(
                    text = message,
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .verticalScroll(rememberScrollState()),
                    color = colors.secondaryText,
                    fontSize = 15.sp
                )
            }

            if (content != null) {
                // This uses the same non-filling weight as the message, so when both are present
                // they split the leftover height equally. clipToBounds keeps oversized content
                // from drawing over the button row.
                Column(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .clipToBounds()
                ) {
                    content()
                }
            }

            if (okButton != null || cancelButton != null || neutralButton != null) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(colors.fillet),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    // The neutral button comes before the weighted Spacer, so it sits at the start
                    // edge.
                    if (neutralButton != null) {
                        AlertTextButton(
                            button = neutralButton,
                            onDismissRequest = onDismissRequest
                        )
                    }
                    // The Spacer takes all free width, pushing cancel and ok to the end with ok
                    // rightmost. With only an ok button, the Spacer fills the rest and ok sits at
                    // the right edge.
                    Spacer(modifier = Modifier.weight(1f))
                    if (cancelButton != null) {
                        AlertTextButton(
                            button = cancelButton,
                            onDismissRequest = onDismissRequest
                        )
                    }
                    if (okButton != null) {
                        AlertTextButton(
                            button = okButton,
                            onDismissRequest = onDismissRequest
                        )
                    }
                }
            }
        }
    }
}

/**
 * The item callback receives the index and runs before the dialog is dismissed.
 * dismissOnClickOutside reaches the window through AppDialogSizes.properties.
 */
@Composable
fun AppSelectorDialog(
    onDismissRequest: () -> Unit,
    title: String? = null,
    items: List<String> = emptyList(),
    onItemSelected: (Int) -> Unit = {},
    widthFraction: Float = 1f,
    dismissOnClickOutside: Boolean = true,
    options: List<String> = items,
    onSelected: (Int) -> Unit = onItemSelected,
    onOptionSelected: (Int) -> Unit = onSelected,
) {
    AppAlertDialog(
        onDismissRequest = onDismissRequest,
        title = title,
        properties = AppDialogSizes.properties(dismissOnClickOutside = dismissOnClickOutside),
        widthFraction = widthFraction
    ) {
        AppSelectorList(
            items = options,
            onItemClick = { index ->
                onOptionSelected(index)
                onDismissRequest()
            }
        )
    }
}

@Composable
fun AppSelectorList(
    items: List<String>,
    onItemClick: (Int) -> Unit
) {
    val colors = AppTheme.colors
    // Inside the alert's weighted content column the list gets a bounded height, so long lists
    // scroll within the dialog.
    LazyColumn {
        // The index is the item's position in items, so duplicate strings still report distinct
        // indexes.
        itemsIndexed(items) { index, item ->
            Text(
                text = item,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onItemClick(index) }
                    .padding(horizontal = AppTheme.DesignTokens.spacingXl, vertical = 14.dp),
                color = colors.primaryText,
                fontSize = 16.sp
            )
        }
    }
}

/**
 * A null onClick just skips the action. Dismissal follows the action only when dismissOnClick is
 * set, and a disabled button triggers neither.
 */
@Composable
private fun AlertTextButton(
    button: AlertButton,
    onDismissRequest: () -> Unit
) {
    AppTextButton(
        text = button.text,
        onClick = {
            button.onClick?.invoke()
            if (button.dismissOnClick) onDismissRequest()
        },
        enabled = button.enabled
    )
}
