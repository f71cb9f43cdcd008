/*
 * Search inside a book (AppRoute.SearchContent, from the reader): a picked hit pops with the list
 * and its index, and the reader jumps there.
 */
package io.legado.app.ui.route

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.legado.app.ui.book.searchContent.SearchContentScreenModel
import io.legado.app.ui.compose.component.AppSearchField
import io.legado.app.ui.compose.component.AppTitleBar
import io.legado.app.ui.compose.component.FastScrollLazyColumn
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.AppRoute
import io.legado.app.ui.root.RouteEntry
import io.legado.app.ui.root.RouteResultPayload
import io.legado.app.ui.root.ScreenModelStore
import io.legado.app.ui.root.asBook

/**
 * Builds the search model once per entry, keeps the typed query in local state, and lists the
 * model's results with the query highlighted; a tapped hit pops this entry with the whole result
 * list and its index.
 */
@Composable
fun SearchContentRoute(entry: RouteEntry, navigator: AppNavigator, screenModelStore: ScreenModelStore) {
    val route = entry.route as AppRoute.SearchContent
    // The model starts from the route's book, query and earlier results, which are null when none
    // were handed in.
    val model = screenModelStore.getOrCreateTyped(entry) { SearchContentScreenModel(route.book.asBook(), route.query, route.searchResults) }
    val state by model.state.collectAsState()
    // The field starts with the route's query; it is trimmed only when a search runs, so the
    // spaces the user typed stay in the field.
    var key by remember { mutableStateOf(route.query) }
    val listState = rememberLazyListState()
    // Runs once per model, and only when earlier results were passed in; a negative index is
    // clamped to 0, so the list then opens at the top.
    LaunchedEffect(model) { if (route.searchResults != null) listState.scrollToItem(route.searchResultIndex.coerceAtLeast(0)) }
    val c = AppTheme.colors
    Column(Modifier.fillMaxSize()) {
        AppTitleBar(model.book.name, { navigator.pop() }, searchContent = {
            AppSearchField(key, { key = it }, "Search the text", textFieldModifier = Modifier.fillMaxWidth(), onSearch = { model.search(key.trim()) })
        })
        if (state.searching) LinearProgressIndicator(Modifier.fillMaxWidth(), color = c.accent)
        // The count follows the current results, so it grows while a search is still running.
        Text("${state.results.size} found", Modifier.padding(horizontal = 16.dp), c.secondaryText, 12.sp)
        FastScrollLazyColumn(Modifier.weight(1f), listState) {
            itemsIndexed(state.results) { i, r ->
                Column(Modifier.fillMaxWidth().clickable { navigator.pop(RouteResultPayload.SearchContent(state.results, i)) }.padding(16.dp, 8.dp)) {
                    Text(r.chapterTitle, color = c.secondaryText, fontSize = 13.sp)
                    Text(buildAnnotatedString {
                        // Only the first occurrence is highlighted; for "abcXYdef" with query
                        // "XY", at is 3.
                        val at = r.resultText.indexOf(r.query)
                        // With at 3 this appends "abc"; with at -1, the query is missing, and
                        // substring(0, 0) appends nothing.
                        append(r.resultText.substring(0, at.coerceAtLeast(0)))
                        // When at is -1 nothing is highlighted.
                        if (at >= 0) withStyle(SpanStyle(color = c.accent)) { append(r.query) }
                        // With at 3 the rest starts at 5, which gives "def"; with at -1 it starts
                        // at 0 and the whole text is appended once, unstyled. The end index is
                        // clamped so it never runs past the text.
                        append(r.resultText.substring(if (at >= 0) (at + r.query.length).coerceAtMost(r.resultText.length) else 0))
                    }, color = c.primaryText, fontSize = 15.sp)
                }
            }
        }
    }
}
