/*
 * Shows a titled dialog whose text can be read as selectable plain text or, when the caller allows
 * it and the text is JSON, browsed as a JSON tree. A remembered treeMode flag decides which pane
 * fills the column. A focus stack shared with JsonTreePane records the nodes the user has drilled
 * into, and the copy button reads that stack to decide what goes to the clipboard. The stack is
 * emptied whenever the mode flips or the content changes, so nodes from an earlier tree are never
 * shown or copied.
 */
package io.legado.app.ui.widget.dialog

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

import com.sebastianneubauer.jsontree.JsonTreeItem
import com.sebastianneubauer.jsontree.defaultDarkColors
import com.sebastianneubauer.jsontree.defaultLightColors

import io.legado.app.ui.compose.SelectableText
import io.legado.app.ui.compose.component.AppDialog
import io.legado.app.ui.compose.component.AppDialogSizes
import io.legado.app.ui.compose.component.AppTextButton
import io.legado.app.ui.compose.component.DialogTitleBar
import io.legado.app.ui.compose.component.appDialogSize
import io.legado.app.ui.compose.component.code.JsonTreePane
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.root.PlatformCapabilityProviders
import io.legado.app.utils.isJson

import legado.ui.generated.resources.Res
import legado.ui.generated.resources.cancel
import legado.ui.generated.resources.copy
import legado.ui.generated.resources.json_tree
import legado.ui.generated.resources.json_tree_parse_failed
import legado.ui.generated.resources.ok
import legado.ui.generated.resources.source_text
import legado.ui.generated.resources.text_too_large

import org.jetbrains.compose.resources.stringResource

/**
 * allowJsonTree defaults to false, so only callers that opt in get the tree toggle; onDismiss is
 * wired to the dialog itself, the title bar, Cancel and OK.
 */
@Composable
fun TextDialog(
    title: String,
    content: String = "",
    onDismiss: () -> Unit,
    allowJsonTree: Boolean = false,
    message: String? = null,
) {
    val content = message ?: content
    val colors = AppTheme.colors
    val ok = stringResource(Res.string.ok)
    val cancel = stringResource(Res.string.cancel)
    val copy = stringResource(Res.string.copy)
    val tooLarge = stringResource(Res.string.text_too_large)
    val treeLabel = stringResource(Res.string.json_tree)
    val sourceLabel = stringResource(Res.string.source_text)

    // Keyed on both inputs, and the && short-circuits, so isJson() never runs for callers that did
    // not opt in; the result only decides whether the toggle button appears.
    val isJson = remember(allowJsonTree, content) { allowJsonTree && content.isJson() }
    // Not keyed on content, so the chosen mode survives recomposition and content changes; it
    // starts false, so the dialog always opens on source text.
    var treeMode by remember { mutableStateOf(false) }
    // 钻取的焦点栈：空 = 整棵树；非空 = 以栈顶节点为根展示。
    var focusStack by remember { mutableStateOf<List<JsonTreeItem>>(emptyList()) }
    // 内容变化时清空旧的钻取栈
    LaunchedEffect(content) { focusStack = emptyList() }

    AppDialog(onDismiss = onDismiss, properties = AppDialogSizes.properties()) {
        Surface(
            modifier = Modifier.appDialogSize(true),
            shape = AppTheme.DesignTokens.shapeDefault,
            color = colors.fillet,
        ) {
            Column(modifier = Modifier.fillMaxWidth()) {
                DialogTitleBar(title, onDismiss = onDismiss)
                // Only the source pane uses this: a 40000-char string shows its first 32768 chars,
                // a blank line and the localized notice, while the tree pane always receives the
                // full content.
                val displayText =
                    if (content.length >= 32768) content.take(32768) + "\n\n" + tooLarge
                    else content
                if (treeMode) {
                    // Keyed on content so new text gets a fresh parse attempt; once JsonTreePane
                    // reports a failure through onError, the next recomposition drops the tree and
                    // shows the message below instead.
                    var treeError by remember(content) { mutableStateOf<Throwable?>(null) }
                    if (treeError == null) {
                        JsonTreePane(
                            json = content,
                            focusStack = focusStack,
                            onFocusStackChange = { focusStack = it },
                            rootLabel = title,
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                            treeModifier = Modifier.fillMaxWidth(),
                            contentPadding = PaddingValues(horizontal = AppTheme.DesignTokens.spacingDefault),
                            colors = if (colors.isDark) defaultDarkColors else defaultLightColors,
                            onError = { treeError = it },
                        )
                    }
                    // Copied into a local val because Kotlin cannot smart-cast the by-delegated
                    // treeError to non-null.
                    val capturedError = treeError
                    if (capturedError != null) {
                        // Falls back to toString() when the throwable has no message, so the user
                        // still sees at least the exception type.
                        val msg = capturedError.message ?: capturedError.toString()
                        // 异常原文保留，只加本地化前缀
                        SelectableText(
                            text = stringResource(Res.string.json_tree_parse_failed, msg),
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f)
                                .padding(horizontal = AppTheme.DesignTokens.spacingDefault),
                            color = colors.secondaryText,
                            fontSize = 15.sp,
                        )
                    }
                } else {
                    // Like the tree and error panes, this takes weight(1f), which keeps the button
                    // row pinned at the bottom of the column.
                    SelectableText(
                        text = displayText,
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .padding(horizontal = AppTheme.DesignTokens.spacingDefault),
                        color = colors.secondaryText,
                        fontSize = 15.sp,
                    )
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = AppTheme.DesignTokens.spacingDefault),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Copies the untruncated content, not displayText, so text over 32768 chars is
                    // copied whole; after drilling into a leaf with neither subtree nor value, an
                    // empty string is copied.
                    AppTextButton(
                        text = copy,
                        onClick = {
                            // 钻取后复制焦点子树（容器取 subtreeElement，否则取
                            // value）；未钻取（空栈）复制整份原始内容
                            val focused = focusStack.lastOrNull()
                            val toCopy = focused?.let { it.subtreeElement?.toString() ?: it.value ?: "" } ?: content
                            PlatformCapabilityProviders.get().copyToClipboard(toCopy)
                        },
                    )
                    // 树/源码两种浏览模式切换
                    if (isJson) {
                        // The label names the mode the click switches to, not the current one.
                        AppTextButton(
                            text = if (treeMode) sourceLabel else treeLabel,
                            color = colors.accent,
                            onClick = {
                                // 切换模式时清空焦点栈
                                focusStack = emptyList()
                                treeMode = !treeMode
                            },
                        )
                    }
                    // The weighted spacer pushes Cancel and OK to the right end of the row.
                    Spacer(Modifier.weight(1f))
                    // Cancel and OK both only call onDismiss; the dialog returns no result to its
                    // caller.
                    AppTextButton(
                        text = cancel,
                        color = colors.secondaryText,
                        onClick = onDismiss,
                    )
                    AppTextButton(
                        text = ok,
                        onClick = onDismiss,
                    )
                }
            }
        }
    }
}
