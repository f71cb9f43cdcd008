/*
 * Edits a TXT table-of-contents rule in a dialog with three text fields for name, regex and
 * example. Each field is backed by its own Compose state, seeded from the given rule. Saving
 * writes the fields into the rule held by the view model, checks that the name is non-empty and
 * the regex compiles, then calls onConfirm and onDismiss. The overflow menu copies the current
 * fields as JSON to clipTextSink, or fills the fields from a rule pasted through the view model.
 * The view model's tocRule is the shared object that every save and copy writes into.
 */
package io.legado.app.ui.book.toc.rule

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import io.legado.app.constant.AppLog
import io.legado.app.data.entities.TxtTocRule
import io.legado.app.help.toast.Toasters
import io.legado.app.ui.compose.component.AppUnderlineTextField
import io.legado.app.ui.compose.component.DialogTitleBar
import io.legado.app.ui.compose.component.OverflowMenu
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.utils.toJson
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.action_save
import legado.ui.generated.resources.copy_rule
import legado.ui.generated.resources.ic_save
import legado.ui.generated.resources.paste_rule
import legado.ui.generated.resources.txt_toc_rule
import legado.ui.generated.resources.txt_toc_rule_edit_copy_success
import legado.ui.generated.resources.txt_toc_rule_edit_example
import legado.ui.generated.resources.txt_toc_rule_edit_name
import legado.ui.generated.resources.txt_toc_rule_edit_name_required
import legado.ui.generated.resources.txt_toc_rule_edit_regex_error
import legado.ui.generated.resources.txt_toc_rule_edit_rule
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * TXT目录规则编辑对话框的KMP/CMP Compose实现
 */
@Composable
fun TxtTocRuleEditDialog(
    rule: TxtTocRule?,
    onConfirm: (TxtTocRule) -> Unit,
    onDismiss: () -> Unit,
    clipTextProvider: () -> String?,
    clipTextSink: ((String) -> Unit)? = null,
) {
    // The strings are resolved here because stringResource is composable and cannot be called
    // inside onClick lambdas, so the handlers below receive plain strings.
    val colors = AppTheme.colors
    val titleText = stringResource(Res.string.txt_toc_rule)
    val nameLabelText = stringResource(Res.string.txt_toc_rule_edit_name)
    val ruleLabelText = stringResource(Res.string.txt_toc_rule_edit_rule)
    val exampleLabelText = stringResource(Res.string.txt_toc_rule_edit_example)
    val saveDescText = stringResource(Res.string.action_save)
    val copyRuleText = stringResource(Res.string.copy_rule)
    val pasteRuleText = stringResource(Res.string.paste_rule)
    val copySuccessText = stringResource(Res.string.txt_toc_rule_edit_copy_success)
    val nameRequiredText = stringResource(Res.string.txt_toc_rule_edit_name_required)
    val regexErrorText = stringResource(Res.string.txt_toc_rule_edit_regex_error)

    // 创建协程作用域，绑定到组合生命周期
    val scope = rememberCoroutineScope()

    // 创建 ViewModel 实例
    val viewModel = remember(rule) {
        // Keyed on rule, so passing a different rule builds a new view model. The clipTextProvider
        // captured here is kept until then, even if the caller passes a new lambda.
        TxtTocRuleEditViewModelShared(
            scope = scope,
            clipTextProvider = clipTextProvider
        )
    }

    // 初始化 ViewModel 状态
    LaunchedEffect(rule) {
        // This runs after the first composition, so tocRule is set only from then on. It runs
        // again whenever rule changes. A null rule leaves tocRule null, and getRuleFromView then
        // creates the object.
        viewModel.tocRule = rule
    }

    // 表单状态
    val nameState = remember(rule) { mutableStateOf(rule?.name ?: "") }
    // Like the name state, this is keyed on rule so the fields are reseeded when a different rule
    // arrives. A null rule or a null field becomes an empty string.
    val ruleContentState = remember(rule) { mutableStateOf(rule?.rule ?: "") }
    val exampleState = remember(rule) { mutableStateOf(rule?.example ?: "") }

    // 对话框
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(AppTheme.DesignTokens.spacingDefault),
        shape = AppTheme.DesignTokens.dialogShape,
        color = colors.fillet
    ) {
        // The title bar sits outside the scrolling column, so it stays in view while a long rule
        // or example scrolls.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 标题栏与操作按钮
            DialogTitleBar(
                title = titleText,
                onClose = onDismiss,
                actions = {
                    IconButton(onClick = {
                        // 保存
                        saveAndDismiss(
                            nameRequiredText,
                            regexErrorText,
                            onConfirm,
                            onDismiss,
                            viewModel,
                            nameState,
                            ruleContentState,
                            exampleState
                        )
                    }) {
                        Icon(
                            painter = painterResource(Res.drawable.ic_save),
                            contentDescription = saveDescText,
                            tint = AppTheme.DesignTokens.arcoBlue6
                        )
                    }
                    OverflowMenu { dismissMenu ->
                        // 复制（仅在有剪贴板 sink 时显示）
                        if (clipTextSink != null) {
                            // Shown only when a sink exists. Copying skips validation, so an empty
                            // name or a broken regex is copied as is. Building the rule also
                            // writes the current fields into viewModel.tocRule, even if the dialog
                            // is later dismissed without saving.
                            DropdownMenuItem(
                                onClick = {
                                    dismissMenu()
                                    // 复制规则
                                    val rule = getRuleFromView(viewModel, nameState, ruleContentState, exampleState)
                                    clipTextSink(rule.toJson())
                                    Toasters.get().toast(copySuccessText)
                                }
                            ) {
                                Text(copyRuleText, color = colors.primaryText)
                            }
                        }
                        // pasteRule decides what counts as a valid paste. This callback only
                        // overwrites the three form states with the pasted rule's values.
                        DropdownMenuItem(
                            onClick = {
                                dismissMenu()
                                // 粘贴规则
                                viewModel.pasteRule { pasted ->
                                    nameState.value = pasted.name
                                    ruleContentState.value = pasted.rule
                                    // Only example is nullable here, so it falls back to an empty
                                    // string, while name and rule are assigned directly.
                                    exampleState.value = pasted.example ?: ""
                                }
                            }
                        ) {
                            Text(pasteRuleText, color = colors.primaryText)
                        }
                    }
                }
            )

            // 表单内容：下划线文本框
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(
                        start = AppTheme.DesignTokens.spacingDefault,
                        top = AppTheme.DesignTokens.spacingLg,
                        end = AppTheme.DesignTokens.spacingDefault,
                        bottom = AppTheme.DesignTokens.spacingDefault
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Each field writes edits straight back into its state, so the text shown and the
                // value read on save are always the same. The name field is single-line and the
                // other two are multiline.
                AppUnderlineTextField(
                    value = nameState.value,
                    onValueChange = { nameState.value = it },
                    label = nameLabelText,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(modifier = Modifier.heightIn(min = AppTheme.DesignTokens.spacingDefault))
                AppUnderlineTextField(
                    value = ruleContentState.value,
                    onValueChange = { ruleContentState.value = it },
                    label = ruleLabelText,
                    singleLine = false,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(modifier = Modifier.heightIn(min = AppTheme.DesignTokens.spacingDefault))
                AppUnderlineTextField(
                    value = exampleState.value,
                    onValueChange = { exampleState.value = it },
                    label = exampleLabelText,
                    singleLine = false,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    }
}

/**
 * 从视图状态构建规则对象
 */
private fun getRuleFromView(
    viewModel: TxtTocRuleEditViewModelShared,
    nameState: MutableState<String>,
    ruleContentState: MutableState<String>,
    exampleState: MutableState<String>
): TxtTocRule {
    // The view model's existing rule is reused so properties not on the form stay unchanged. When
    // it is null, a new TxtTocRule is created and stored, so later calls in the same dialog update
    // that one object.
    val tocRule = viewModel.tocRule ?: TxtTocRule().also { viewModel.tocRule = it }
    tocRule.name = nameState.value
    tocRule.rule = ruleContentState.value
    tocRule.example = exampleState.value
    return tocRule
}

/**
 * 保存并关闭对话框
 */
private fun saveAndDismiss(
    nameRequiredText: String,
    regexErrorText: String,
    onConfirm: (TxtTocRule) -> Unit,
    onDismiss: () -> Unit,
    viewModel: TxtTocRuleEditViewModelShared,
    nameState: MutableState<String>,
    ruleContentState: MutableState<String>,
    exampleState: MutableState<String>
) {
    // The fields are copied into the rule before any check. A rejected save therefore still leaves
    // the view model's rule holding the edited values.
    val editingRule = getRuleFromView(viewModel, nameState, ruleContentState, exampleState)

    // 校验规则名
    if (editingRule.name.isEmpty()) {
        Toasters.get().toast(nameRequiredText)
        return
    }

    // 校验正则表达式
    try {
        // The regex is compiled only to check its syntax, and the result is thrown away. MULTILINE
        // makes ^ and $ match at each line, so "^Chapter \d+$" matches a heading line inside a
        // whole text. An empty rule compiles and passes.
        Regex(editingRule.rule, RegexOption.MULTILINE)
    } catch (e: Exception) {
        // A bad pattern is logged with the localized prefix and the exception message. The method
        // returns early, so the dialog stays open for correction.
        AppLog.put("$regexErrorText：${e.message}", e, true)
        return
    }

    // The caller gets the validated rule before the dialog is dismissed.
    onConfirm(editingRule)
    onDismiss()
}
