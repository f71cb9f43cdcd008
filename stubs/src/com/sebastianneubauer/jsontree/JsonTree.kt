/*
 * Stands in for the JSON tree viewer library com.sebastianneubauer.jsontree, which no repository
 * here serves. Only what the app calls: JsonTree, JsonTreeItem, TreeColors and the two default
 * colour sets. Parses with kotlinx.serialization and shows an expandable tree in a LazyColumn;
 * clicking a key opens the caller's subtree menu for that node.
 */
package com.sebastianneubauer.jsontree

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** A node: its JSONPath, key (null for the root and array items), value text (leaves) or subtree (containers). */
data class JsonTreeItem(val path: String, val key: String?, val value: String?, val subtreeElement: JsonElement?)

data class TreeColors(
    val keyColor: Color,
    val stringColor: Color,
    val numberColor: Color,
    val booleanColor: Color,
    val nullColor: Color,
    val symbolColor: Color,
)

val defaultLightColors = TreeColors(Color(0xFF7B1FA2), Color(0xFF2E7D32), Color(0xFF1565C0), Color(0xFFEF6C00), Color(0xFF757575), Color(0xFF424242))
val defaultDarkColors = TreeColors(Color(0xFFCE93D8), Color(0xFFA5D6A7), Color(0xFF90CAF9), Color(0xFFFFCC80), Color(0xFFBDBDBD), Color(0xFFE0E0E0))

private class TreeRow(val depth: Int, val item: JsonTreeItem, val element: JsonElement)

private fun childPath(parent: String, key: String) =
    if (Regex("[A-Za-z_$][\\w$]*").matches(key)) "$parent.$key" else "$parent['${key.replace("'", "\\'")}']"

@Composable
fun JsonTree(
    jsonString: String,
    root: JsonElement? = null,
    onLoading: @Composable () -> Unit = {},
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    colors: TreeColors = defaultLightColors,
    listState: LazyListState = LazyListState(),
    onError: (Throwable) -> Unit = {},
    handleSubtree: @Composable (item: JsonTreeItem, onDismiss: () -> Unit) -> Unit = { _, _ -> },
    isExpandedByDefault: Boolean = true,
    focusedRootPath: String = "$",
) {
    val parsed by produceState<Result<JsonElement>?>(null, jsonString, root) {
        value = root?.let { Result.success(it) }
            ?: withContext(Dispatchers.Default) { runCatching { Json.parseToJsonElement(jsonString) } }
    }
    val result = parsed ?: return onLoading()
    result.exceptionOrNull()?.let { e -> LaunchedEffect(e) { onError(e) }; return }
    val top = result.getOrThrow()
    val expanded = remember(top, focusedRootPath) { mutableStateMapOf<String, Boolean>() }
    var menuPath by remember(top) { mutableStateOf<String?>(null) }
    val rows = buildList {
        fun walk(depth: Int, path: String, key: String?, e: JsonElement) {
            val leaf = e as? JsonPrimitive
            add(TreeRow(depth, JsonTreeItem(path, key, leaf?.content, e.takeIf { leaf == null }), e))
            if (leaf != null || !(expanded[path] ?: isExpandedByDefault)) return
            when (e) {
                is JsonObject -> e.forEach { (k, v) -> walk(depth + 1, childPath(path, k), k, v) }
                is JsonArray -> e.forEachIndexed { i, v -> walk(depth + 1, "$path[$i]", null, v) }
                else -> {}
            }
        }
        walk(0, focusedRootPath, null, top)
    }
    LazyColumn(modifier, listState, contentPadding) {
        items(rows, key = { it.item.path }) { row ->
            val item = row.item
            val container = item.subtreeElement != null
            val open = expanded[item.path] ?: isExpandedByDefault
            Row(
                Modifier.padding(start = (row.depth * 16).dp, top = 2.dp, bottom = 2.dp)
                    .clickable { if (container) expanded[item.path] = !open else menuPath = item.path },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(if (!container) "" else if (open) "▾ " else "▸ ", Modifier.width(16.dp), color = colors.symbolColor)
                Box {
                    Text(
                        buildAnnotatedString {
                            val label = item.key ?: item.path.substringAfterLast('[', "").let { if (it.isEmpty()) "$" else "[$it" }
                            withStyle(SpanStyle(color = colors.keyColor)) { append(label) }
                            withStyle(SpanStyle(color = colors.symbolColor)) { append(": ") }
                            val e = row.element
                            val (text, color) = when {
                                e is JsonObject -> "{${e.size}}" to colors.symbolColor
                                e is JsonArray -> "[${e.size}]" to colors.symbolColor
                                e is JsonNull -> "null" to colors.nullColor
                                e is JsonPrimitive && e.isString -> "\"${e.content}\"" to colors.stringColor
                                e is JsonPrimitive && (e.content == "true" || e.content == "false") -> e.content to colors.booleanColor
                                else -> item.value.orEmpty() to colors.numberColor
                            }
                            withStyle(SpanStyle(color = color)) { append(text) }
                        },
                        Modifier.clickable { menuPath = item.path },
                        fontFamily = FontFamily.Monospace,
                        fontSize = 14.sp,
                    )
                    if (menuPath == item.path) handleSubtree(item) { menuPath = null }
                }
            }
        }
    }
}
