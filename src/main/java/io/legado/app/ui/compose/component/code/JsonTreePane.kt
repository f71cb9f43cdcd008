/*
 * Shows a JSON string either as a tree or, for a selected leaf, as selectable text, with a
 * breadcrumb row for moving back up. The caller owns the focus stack: the pane only reads it and
 * reports new stacks through onFocusStackChange. Picking a subtree from a node's path menu pushes
 * an entry. Clicking a breadcrumb truncates the stack. The last stack entry with a subtree element
 * sets the tree's root.
 */
package io.legado.app.ui.compose.component.code

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sebastianneubauer.jsontree.JsonTree
import com.sebastianneubauer.jsontree.JsonTreeItem
import com.sebastianneubauer.jsontree.TreeColors
import com.sebastianneubauer.jsontree.defaultLightColors
import io.legado.app.ui.compose.SelectableText
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.compose.theme.LocalEInk

/**
 * 树形 JSON 浏览面板：可钻取子树并以面包屑导航，
 * 叶子节点以可选择的文本展示原值。
 */
@Composable
fun JsonTreePane(
    json: String,
    focusStack: List<JsonTreeItem>,
    onFocusStackChange: (List<JsonTreeItem>) -> Unit,
    rootLabel: String,
    modifier: Modifier = Modifier,
    treeModifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    colors: TreeColors = defaultLightColors,
    onError: (Throwable) -> Unit = {}
) {
    // A top entry with no subtree element is treated as a leaf, so its value replaces the tree.
    val focusedText = focusStack.lastOrNull()?.takeIf { it.subtreeElement == null }
    // If no entry has a subtree element, model is null and the tree falls back to the whole
    // document at path "$".
    val model = focusStack.lastOrNull { it.subtreeElement != null }
    val focusedRootPath = model?.path ?: "$"
    // The list state is keyed on the focused root path, so moving into or out of a subtree starts
    // scrolled at the top.
    val listState = remember(focusedRootPath) { LazyListState() }
    Column(modifier = modifier) {
        if (focusStack.isNotEmpty()) {
            Breadcrumb(rootLabel, focusStack, onFocusStackChange)
        }
        if (focusedText != null) {
            SelectableText(
                text = focusedText.value.orEmpty(),
                modifier = treeModifier,
                color = AppTheme.colors.secondaryText,
                fontSize = 15.sp
            )
        } else {
            // On e-ink displays, nodes start collapsed.
            JsonTree(
                jsonString = json,
                root = model?.subtreeElement,
                onLoading = {},
                modifier = treeModifier,
                contentPadding = contentPadding,
                colors = colors,
                listState = listState,
                onError = onError,
                handleSubtree = { item, onDismiss ->
                    JsonPathMenu(item, onDismiss) { model ->
                        if (model.path != focusedRootPath)
                            // Selecting the path that is already the root adds nothing, so the
                            // stack never holds the current root twice in a row.
                            onFocusStackChange(focusStack + model)
                    }
                },
                isExpandedByDefault = !LocalEInk.current,
                focusedRootPath = focusedRootPath
            )
        }
    }
}

@Composable
private fun Breadcrumb(
    rootLabel: String,
    focusStack: List<JsonTreeItem>,
    onFocusStackChange: (List<JsonTreeItem>) -> Unit
) {
    val colors = AppTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(
                horizontal = AppTheme.DesignTokens.spacingDefault,
                vertical = AppTheme.DesignTokens.spacingXs
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The root label clears the stack, which returns to the full document.
        BreadcrumbLabel(rootLabel) { onFocusStackChange(emptyList()) }
        focusStack.forEachIndexed { index, layer ->
            Text(
                text = "›",
                modifier = Modifier.padding(horizontal = 4.dp),
                color = colors.secondaryText,
                fontSize = 13.sp
            )
            // Falls back to the path when the item has no key. Clicking crumb index i keeps
            // entries 0..i; with three entries, clicking index 0 leaves one.
            BreadcrumbLabel(layer.key ?: layer.path) {
                onFocusStackChange(focusStack.take(index + 1))
            }
        }
    }
}

@Composable
private fun BreadcrumbLabel(text: String, onClick: () -> Unit) {
    // The 160 dp cap and single-line ellipsis keep one long key from filling the row; the row
    // itself scrolls horizontally.
    Text(
        text = text,
        modifier = Modifier
            .widthIn(max = 160.dp)
            .clickable(onClick = onClick),
        color = AppTheme.colors.accent,
        fontSize = 13.sp,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        maxLines = 1
    )
}
