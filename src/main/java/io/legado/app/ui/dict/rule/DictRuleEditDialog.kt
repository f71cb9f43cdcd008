/*
 * Renders a dialog for editing a dictionary rule's name, URL rule and show rule, keeping each
 * field in Compose state seeded from the given rule. The edited values flow into getDictRule,
 * which applies them to a copy of the view model's current rule. The save button passes that
 * result to the view model, and the view model's callback then calls onConfirm and closes the
 * dialog. The overflow menu offers copy, shown only when a clipboard sink is given, and paste,
 * which overwrites all three fields. The view model and the field states are keyed on rule, so
 * passing a different rule resets everything.
 */
package io.legado.app.ui.dict.rule

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.DropdownMenuItem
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
import androidx.compose.ui.Modifier
import io.legado.app.data.entities.DictRule
import io.legado.app.help.toast.Toasters
import io.legado.app.ui.compose.component.AppUnderlineTextField
import io.legado.app.ui.compose.component.DialogTitleBar
import io.legado.app.ui.compose.component.OverflowMenu
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.compose.theme.AppTheme.DesignTokens
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.action_save
import legado.ui.generated.resources.copy_rule
import legado.ui.generated.resources.dict_rule
import legado.ui.generated.resources.dict_rule_edit_copy_success
import legado.ui.generated.resources.dict_rule_edit_name
import legado.ui.generated.resources.dict_rule_edit_show_rule
import legado.ui.generated.resources.dict_rule_edit_url_rule
import legado.ui.generated.resources.ic_save
import legado.ui.generated.resources.paste_rule
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * rule is null when creating a new rule. clipTextProvider supplies the text used for paste.
 * clipTextSink receives the copied text, and when it is null the copy menu item is not shown.
 */
@Composable
fun DictRuleEditDialog(
    rule: DictRule?,
    onConfirm: (DictRule) -> Unit,
    onDismiss: () -> Unit,
    clipTextProvider: () -> String,
    clipTextSink: ((String) -> Unit)? = null,
) {
    val colors = AppTheme.colors
    val title = stringResource(Res.string.dict_rule)
    val namePlaceholder = stringResource(Res.string.dict_rule_edit_name)
    val urlRulePlaceholder = stringResource(Res.string.dict_rule_edit_url_rule)
    val showRulePlaceholder = stringResource(Res.string.dict_rule_edit_show_rule)
    val saveContentDescription = stringResource(Res.string.action_save)
    val copyRuleLabel = stringResource(Res.string.copy_rule)
    val pasteRuleLabel = stringResource(Res.string.paste_rule)
    val copySuccess = stringResource(Res.string.dict_rule_edit_copy_success)

    val coroutineScope = rememberCoroutineScope()
    // Keyed on rule, so a different rule gets a new view model. A null sink is replaced with a
    // no-op lambda because the constructor here is always given a non-null function.
    val viewModel =
        remember(rule) {
            DictRuleEditViewModelShared(coroutineScope, clipTextProvider, clipTextSink ?: {})
        }
    // dictRule is set in an effect that runs after composition. getDictRule reads it, so
    // properties not edited in this dialog are carried over from the original rule.
    LaunchedEffect(rule) {
        viewModel.dictRule = rule
    }

    // Each field starts from the rule's value, or empty when rule is null. Because the state is
    // keyed on rule, unsaved edits are discarded when rule changes.
    var name by remember(rule) { mutableStateOf(rule?.name ?: "") }
    var urlRule by remember(rule) { mutableStateOf(rule?.urlRule ?: "") }
    var showRule by remember(rule) { mutableStateOf(rule?.showRule ?: "") }

    // The rule is built from the field values at click time. onConfirm and then onDismiss run only
    // inside the callback handed to viewModel.save, so the dialog stays open until that callback
    // is invoked.
    fun save() {
        val newRule = getDictRule(viewModel, name, urlRule, showRule)
        viewModel.save(newRule) {
            onConfirm(newRule)
            onDismiss()
        }
    }

    Surface(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(DesignTokens.spacingDefault),
        shape = DesignTokens.dialogShape,
        color = colors.fillet,
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            DialogTitleBar(
                title = title,
                onBack = onDismiss,
            ) {
                IconButton(onClick = { save() }) {
                    Icon(
                        painter = painterResource(Res.drawable.ic_save),
                        contentDescription = saveContentDescription,
                    )
                }
                // Each menu action calls dismiss first, so the menu is closed before the action
                // runs.
                OverflowMenu { dismiss ->
                    if (clipTextSink != null) {
                        // Copy builds the rule from the current on-screen values, including
                        // unsaved edits, and shows the success toast right after copyRule returns.
                        DropdownMenuItem(
                            onClick = {
                                dismiss()
                                viewModel.copyRule(getDictRule(viewModel, name, urlRule, showRule))
                                Toasters.get().toast(copySuccess)
                            },
                        ) {
                            Text(copyRuleLabel, color = colors.primaryText)
                        }
                    }
                    // Paste writes only the pasted rule's name, urlRule and showRule into the
                    // editor state. No other property of the pasted rule is stored by this dialog.
                    DropdownMenuItem(
                        onClick = {
                            dismiss()
                            viewModel.pasteRule { pasted ->
                                name = pasted.name
                                urlRule = pasted.urlRule
                                showRule = pasted.showRule
                            }
                        },
                    ) {
                        Text(pasteRuleLabel, color = colors.primaryText)
                    }
                }
            }
            // Vertical scrolling keeps long multi-line rule text reachable inside the fixed dialog
            // surface.
            Column(
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
            ) {
                // The name is single-line, while the two rule fields below accept multiple lines.
                AppUnderlineTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = namePlaceholder,
                    singleLine = true,
                )
                // heightIn(min) guarantees at least the default spacing between fields.
                Spacer(modifier = Modifier.heightIn(min = DesignTokens.spacingDefault))
                AppUnderlineTextField(
                    value = urlRule,
                    onValueChange = { urlRule = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = urlRulePlaceholder,
                    singleLine = false,
                )
                Spacer(modifier = Modifier.heightIn(min = DesignTokens.spacingDefault))
                AppUnderlineTextField(
                    value = showRule,
                    onValueChange = { showRule = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = showRulePlaceholder,
                    singleLine = false,
                )
            }
        }
    }
}

// Copies the current rule (or a fresh one) and applies the edited fields to it.
private fun getDictRule(
    viewModel: DictRuleEditViewModelShared,
    name: String,
    urlRule: String,
    showRule: String,
): DictRule =
    (viewModel.dictRule?.copy() ?: DictRule()).apply {
        // apply assigns to the copy returned by copy(), not to the object held in
        // viewModel.dictRule, so saving or copying does not change the view model's stored rule.
        this.name = name
        this.urlRule = urlRule
        this.showRule = showRule
    }
