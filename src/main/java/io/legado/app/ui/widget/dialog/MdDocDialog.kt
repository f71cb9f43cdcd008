/*
 * Shows a dialog that loads a bundled markdown document from compose resources on an IO dispatcher
 * and renders it as selectable text under a title, with a closing button at the bottom. The text
 * is held in state keyed on the path. The effect fills that state asynchronously, so the dialog
 * first recomposes with empty content and then with the document or an error message.
 */
package io.legado.app.ui.widget.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.legado.app.constant.AppLog
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.ui.compose.MarkdownContentSelectable
import io.legado.app.ui.compose.component.AppDialog
import io.legado.app.ui.compose.component.AppDialogSizes
import io.legado.app.ui.compose.component.appDialogSize
import io.legado.app.ui.compose.theme.AppTheme

import kotlinx.coroutines.withContext

import legado.ui.generated.resources.Res
import legado.ui.generated.resources.ok
import org.jetbrains.compose.resources.stringResource

/**
 * 内置 markdown 文档查看弹窗。从 composeResources 读取 files/<assetPath> 内置文档并渲染。
 * [assetPath] 为相对 files/ 的路径；已带 "files/" 前缀时原样使用。
 * 读取失败时显示异常信息。
 */
@Composable
fun MdDocDialog(
    title: String,
    assetPath: String,
    onDismiss: () -> Unit
) {
    val appColors = AppTheme.colors
    // Keyed on assetPath, so opening a different document resets the text to empty instead of
    // briefly showing the previous one.
    var content by remember(assetPath) { mutableStateOf("") }
    // Restarting on a new assetPath cancels any read still running for the old path, so a slow
    // earlier load cannot overwrite the newer result.
    LaunchedEffect(assetPath) {
        content = withContext(ioDispatcher) {
            // 内置文档资源位于 files/ 下，缺前缀时补上
            val res = if (assetPath.startsWith("files/")) assetPath else "files/$assetPath"
            // A failed read never reaches the UI as an exception. It is logged and its message is
            // rendered as the body, or an empty body if the message is null.
            runCatching { Res.readBytes(res).decodeToString() }
                .getOrElse {
                    AppLog.put("读取内置文档失败 $assetPath", it)
                    it.message ?: ""
                }
        }
    }
    AppDialog(
        onDismissRequest = onDismiss,
        properties = AppDialogSizes.properties()
    ) {
        Surface(
            modifier = Modifier
                .appDialogSize(),
            shape = AppTheme.DesignTokens.shapeDefault,
            color = appColors.fillet
        ) {
            Column(
                modifier = Modifier.padding(
                    start = AppTheme.DesignTokens.spacingLg,
                    top = AppTheme.DesignTokens.spacingLg,
                    end = AppTheme.DesignTokens.spacingLg,
                    bottom = AppTheme.DesignTokens.spacingDefault
                ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = title,
                    modifier = Modifier.padding(AppTheme.DesignTokens.spacingDefault),
                    color = appColors.primaryText,
                    fontSize = 18.sp
                )
                // Taking weight with fill = false lets the markdown area shrink to its content but
                // never grow past the space left by the title and button row.
                Box(modifier = Modifier.weight(1f, fill = false)) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 80.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // 用 selectable 版本，正文可选中复制
                        MarkdownContentSelectable(content = content)
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    // Calls the same onDismiss callback as closing the dialog from outside.
                    TextButton(
                        onClick = { onDismiss() }
                    ) {
                        Text(stringResource(Res.string.ok), color = appColors.accent)
                    }
                }
            }
        }
    }
}
