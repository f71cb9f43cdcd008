/*
 * Shows a dialog for editing the source-check settings held in CheckSourceShared: a timeout in
 * seconds and which stages to check. The dialog state is copied from CheckSourceShared once, and
 * the checkbox callbacks keep the stages consistent as they are toggled. Nothing is written back
 * until OK is pressed. OK then validates the timeout, copies every value into CheckSourceShared,
 * persists it with putConfig, stores the summary under the "checkSource" preference and dismisses.
 * Cancel, the close button and an outside dismiss all leave CheckSourceShared untouched.
 */
package io.legado.app.ui.config

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.sp

import io.legado.app.help.config.PreferenceProviders
import io.legado.app.model.CheckSourceShared
import io.legado.app.ui.compose.component.AppCheckbox
import io.legado.app.ui.compose.component.AppDialog
import io.legado.app.ui.compose.component.AppDialogSizes
import io.legado.app.ui.compose.component.AppNumberField
import io.legado.app.ui.compose.component.AppTextButton
import io.legado.app.ui.compose.component.DialogTitleBar
import io.legado.app.ui.compose.component.appDialogSize
import io.legado.app.ui.compose.theme.AppTheme

import legado.ui.generated.resources.Res
import legado.ui.generated.resources.cancel
import legado.ui.generated.resources.cannot_empty
import legado.ui.generated.resources.check_source_config
import legado.ui.generated.resources.check_source_item
import legado.ui.generated.resources.check_source_timeout
import legado.ui.generated.resources.chapter_list
import legado.ui.generated.resources.discovery
import legado.ui.generated.resources.less_than
import legado.ui.generated.resources.main_body
import legado.ui.generated.resources.ok
import legado.ui.generated.resources.search
import legado.ui.generated.resources.seconds
import legado.ui.generated.resources.source_tab_info
import legado.ui.generated.resources.timeout

import org.jetbrains.compose.resources.stringResource

/**
 * onToast receives the validation messages. onDismiss runs on cancel, on close and after a
 * successful save, so the caller must remove the dialog in that callback.
 */
@Composable
fun CheckSourceConfigDialog(
    onDismiss: () -> Unit,
    onToast: (String) -> Unit
) {
    // The timeout is kept in milliseconds and shown as whole seconds by integer division, so 15500
    // is shown as "15". Because the value is remembered, later changes to CheckSourceShared are
    // not picked up while the dialog stays composed.
    var timeoutText by remember {
        mutableStateOf((CheckSourceShared.timeout / 1000).toString())
    }
    // These flags are local copies, so toggling them does not affect CheckSourceShared until OK
    // copies them back.
    var checkSearch by remember { mutableStateOf(CheckSourceShared.checkSearch) }
    var checkDiscovery by remember { mutableStateOf(CheckSourceShared.checkDiscovery) }
    var checkInfo by remember { mutableStateOf(CheckSourceShared.checkInfo) }
    var checkCategory by remember { mutableStateOf(CheckSourceShared.checkCategory) }
    var checkContent by remember { mutableStateOf(CheckSourceShared.checkContent) }
    // The strings are resolved here because stringResource is composable and cannot be called
    // inside the non-composable onClick lambda.
    val timeoutStr = stringResource(Res.string.timeout)
    val cannotEmptyStr = stringResource(Res.string.cannot_empty)
    val lessThanStr = stringResource(Res.string.less_than)
    val secondsStr = stringResource(Res.string.seconds)

    // Any dismiss request goes to onDismiss without saving, so unsaved edits are dropped.
    AppDialog(
        onDismissRequest = onDismiss,
        config = AppDialogSizes.properties()
    ) {
        Surface(
            modifier = Modifier.appDialogSize(),
            shape = AppTheme.DesignTokens.shapeDefault,
            color = AppTheme.colors.fillet
        ) {
            Column(modifier = Modifier.fillMaxWidth()) {
                DialogTitleBar(
                    title = stringResource(Res.string.check_source_config),
                    onClose = onDismiss
                )

                // maxLength = 9 limits the field to 999999999 seconds, so multiplying by 1000
                // still fits in a Long.
                AppNumberField(
                    value = timeoutText,
                    onValueChange = { timeoutText = it },
                    label = stringResource(Res.string.check_source_timeout),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = AppTheme.DesignTokens.spacingDefault)
                        .padding(top = AppTheme.DesignTokens.spacingDefault),
                    maxLength = 9
                )

                Text(
                    text = stringResource(Res.string.check_source_item),
                    modifier = Modifier.padding(
                        start = AppTheme.DesignTokens.spacingDefault,
                        top = AppTheme.DesignTokens.spacingDefault
                    ),
                    color = AppTheme.colors.accent,
                    fontSize = 14.sp
                )

                // The five items share the row equally through weight(1f).
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = AppTheme.DesignTokens.spacingDefault),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // At least one of search and discovery stays checked
                    CheckItem(
                        text = stringResource(Res.string.search),
                        checked = checkSearch,
                        modifier = Modifier.weight(1f),
                        onCheckedChange = { checked ->
                            checkSearch = checked
                            if (!checkSearch && !checkDiscovery) checkDiscovery = true
                        }
                    )
                    // This mirrors the search rule. If discovery is unchecked while search is
                    // already off, search is switched back on, so the two can never both be false.
                    CheckItem(
                        text = stringResource(Res.string.discovery),
                        checked = checkDiscovery,
                        modifier = Modifier.weight(1f),
                        onCheckedChange = { checked ->
                            checkDiscovery = checked
                            if (!checkSearch && !checkDiscovery) checkSearch = true
                        }
                    )
                    // Info comes first in the chain info → chapter list → body. Unchecking it also
                    // clears both later stages, so a disabled box never stays checked.
                    CheckItem(
                        text = stringResource(Res.string.source_tab_info),
                        checked = checkInfo,
                        modifier = Modifier.weight(1f),
                        onCheckedChange = { checked ->
                            checkInfo = checked
                            if (!checkInfo) {
                                checkCategory = false
                                checkContent = false
                            }
                        }
                    )
                    // This item is only enabled while info is checked. Unchecking it also clears
                    // the body, keeping the chain valid.
                    CheckItem(
                        text = stringResource(Res.string.chapter_list),
                        checked = checkCategory,
                        modifier = Modifier.weight(1f),
                        enabled = checkInfo,
                        onCheckedChange = { checked ->
                            checkCategory = checked
                            if (!checkCategory) checkContent = false
                        }
                    )
                    // This item is only enabled while the chapter list is checked, so the body can
                    // be checked only when every earlier stage is on.
                    CheckItem(
                        text = stringResource(Res.string.main_body),
                        checked = checkContent,
                        modifier = Modifier.weight(1f),
                        enabled = checkCategory,
                        onCheckedChange = { checked -> checkContent = checked }
                    )
                }

                // Arrangement.End pushes the cancel and OK buttons to the right edge.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = AppTheme.DesignTokens.spacingDefault),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    AppTextButton(
                        text = stringResource(Res.string.cancel),
                        onClick = onDismiss
                    )
                    // After validation, the seconds are converted back to milliseconds and all
                    // five flags are assigned before putConfig and before summary is read. This
                    // order means the stored preference reflects the new values rather than the
                    // old ones.
                    AppTextButton(
                        text = stringResource(Res.string.ok),
                        onClick = {
                            val timeout = timeoutText.takeIf { it.isNotBlank() }?.toLong()
                            when {
                                // Blank text maps to null through takeIf, which gives the "cannot
                                // be empty" toast. return@AppTextButton leaves only this lambda,
                                // so nothing is saved and the dialog stays open.
                                timeout == null -> {
                                    onToast("$timeoutStr$cannotEmptyStr")
                                    return@AppTextButton
                                }
                                // A value of 0 or less is rejected with a message built from the
                                // timeout, less-than and seconds strings, with 0 in the middle.
                                // The dialog stays open for correction.
                                timeout <= 0L -> {
                                    onToast("$timeoutStr$lessThanStr${0L}$secondsStr")
                                    return@AppTextButton
                                }
                            }
                            CheckSourceShared.timeout = timeout * 1000
                            CheckSourceShared.checkSearch = checkSearch
                            CheckSourceShared.checkDiscovery = checkDiscovery
                            CheckSourceShared.checkInfo = checkInfo
                            CheckSourceShared.checkCategory = checkCategory
                            CheckSourceShared.checkContent = checkContent
                            CheckSourceShared.putConfig()
                            PreferenceProviders.get().putString("checkSource", CheckSourceShared.summary)
                            onDismiss()
                        }
                    )
                }
            }
        }
    }
}

/**
 * Draws one labelled checkbox whose whole row is the touch target and is announced as a checkbox
 * through Role.Checkbox. When enabled is false, the row ignores taps and the label is dimmed.
 */
@Composable
private fun CheckItem(
    text: String,
    checked: Boolean,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onCheckedChange: (Boolean) -> Unit
) {
    Row(
        modifier = modifier.toggleable(
            value = checked,
            enabled = enabled,
            role = Role.Checkbox,
            onValueChange = onCheckedChange
        ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The checkbox has no callback of its own, so a tap is handled once by the row's
        // toggleable. The checkbox only shows the state.
        AppCheckbox(checked = checked, onCheckedChange = null, enabled = enabled)
        Text(
            text = text,
            color = if (enabled) AppTheme.colors.primaryText else AppTheme.colors.secondaryText.copy(alpha = 0.5f),
            fontSize = 12.sp,
            maxLines = 1
        )
        // The spacer takes the width left over after the label, so the checkbox and text stay at
        // the start of their equal-width cell.
        Spacer(Modifier.weight(1f))
    }
}
