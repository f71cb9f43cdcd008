/*
 * Shows a dialog where the user types or picks a URL to import from, backed by a comma-separated
 * history kept in the file cache under recordKey. When the dialog enters composition, or when
 * recordKey changes, the history is read off the main thread into a snapshot list, with defaultUrl
 * added at the front when it is absent. Confirming trims the text, puts it at the front of the
 * history if it is an absolute URL not yet listed, and passes any non-empty value to onConfirm.
 * Tapping a history row copies it into the field, and its close button deletes it; every change
 * rewrites the whole list through persistUrls.
 */
package io.legado.app.ui.widget.dialog

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.legado.app.help.FileCacheProviders
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.ui.compose.component.AlertButton
import io.legado.app.ui.compose.component.AppAlertDialog
import io.legado.app.ui.compose.component.AppDialogSizes
import io.legado.app.ui.compose.component.AppTextField
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.utils.isAbsUrl
import io.legado.app.utils.splitNotBlank
import kotlinx.coroutines.withContext
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.cancel
import legado.ui.generated.resources.ic_baseline_close
import legado.ui.generated.resources.import_on_line
import legado.ui.generated.resources.ok
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

@Composable
fun OnlineImportUrlDialog(
    recordKey: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
    defaultUrl: String? = null
) {
    val colors = AppTheme.colors
    var url by remember { mutableStateOf("") }
    // Keyed on recordKey, so a new key starts from an empty list until the effect below reloads
    // it; because this is a snapshot list, adding or removing entries recomposes the rows.
    val cacheUrls = remember(recordKey) { mutableStateListOf<String>() }

    // Load the saved URL history for this key, putting the default URL first if it is new
    LaunchedEffect(recordKey) {
        // A missing cache entry returns null and falls back to an empty list; toMutableList yields
        // a list that can take the default URL at index 0.
        val historical = withContext(ioDispatcher) {
            FileCacheProviders.get()
                .getAsString(recordKey, true)
                ?.splitNotBlank(",")
                ?.toMutableList()
                ?: mutableListOf()
        }
        if (defaultUrl != null && !historical.contains(defaultUrl)) {
            historical.add(0, defaultUrl)
        }
        // The list is cleared before adding, so a rerun of the effect for a new key replaces the
        // entries instead of appending to those of the old key.
        cacheUrls.clear()
        cacheUrls.addAll(historical)
    }

    AppAlertDialog(
        onDismissRequest = onDismiss,
        properties = AppDialogSizes.properties(),
        title = stringResource(Res.string.import_on_line),
        confirmButton = AlertButton(
            text = stringResource(Res.string.ok),
            onClick = remember(cacheUrls, recordKey, onConfirm) {
                {
                    // Only absolute URLs are saved to the history, but any non-empty trimmed text
                    // still reaches onConfirm: "  abc " is passed on as "abc" without being saved,
                    // and blank input does nothing. This handler never closes the dialog itself.
                    val trimmed = url.trim()
                    if (trimmed.isAbsUrl() && !cacheUrls.contains(trimmed)) {
                        cacheUrls.add(0, trimmed)
                        persistUrls(recordKey, cacheUrls)
                    }
                    if (trimmed.isNotEmpty()) onConfirm(trimmed)
                }
            }
        ),
        dismissButton = AlertButton(text = stringResource(Res.string.cancel))
    ) {
        Column(Modifier.fillMaxWidth()) {
            AppTextField(
                modifier = Modifier.fillMaxWidth(),
                value = url,
                onValueChange = { url = it },
                label = "url",
                singleLine = true
            )
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 240.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                // The rows iterate the current list on each recomposition, so an added or removed
                // entry shows at once.
                cacheUrls.forEach { item ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { url = item }
                            .padding(vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = item,
                            modifier = Modifier.weight(1f),
                            color = colors.secondaryText,
                            fontSize = 13.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        IconButton(
                            onClick = remember(cacheUrls, item, recordKey) {
                                {
                                    // remove drops the first equal entry. Confirmed URLs are added
                                    // only when absent, so a URL confirmed here appears once.
                                    cacheUrls.remove(item)
                                    persistUrls(recordKey, cacheUrls)
                                }
                            },
                            modifier = Modifier.size(28.dp)
                        ) {
                            Icon(
                                painter = painterResource(Res.drawable.ic_baseline_close),
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = colors.secondaryText
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * The list is joined with commas, the same separator the loader splits on. The write runs on the
 * caller's thread, which for the click handlers is the main thread.
 */
private fun persistUrls(recordKey: String, cacheUrls: List<String>) {
    FileCacheProviders.get().put(
        key = recordKey,
        value = cacheUrls.joinToString(","),
        readOnBackup = true
    )
}
