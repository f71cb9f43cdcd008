/*
 * The source toolbox (My → Source toolbox): tools for writing book sources. A rule tester fetches
 * a URL the way a chosen source would (its headers, script library and cookies) or takes pasted
 * text, and shows what a rule picks from it; shortcuts open the chosen source's editor and debugger.
 */
package io.legado.app.ui.book.source.toolbox

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.BookSourcePart
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.model.analyzeRule.AnalyzeRule
import io.legado.app.model.analyzeRule.AnalyzeUrlCore
import io.legado.app.ui.compose.component.AppDropdownMenu
import io.legado.app.ui.compose.component.AppTextButton
import io.legado.app.ui.compose.component.AppTextField
import io.legado.app.ui.compose.component.AppTitleBar
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.root.ScreenModel
import io.legado.app.utils.isAbsUrl
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.debug_source
import legado.ui.generated.resources.edit
import legado.ui.generated.resources.select_book_source
import legado.ui.generated.resources.source_toolbox
import legado.ui.generated.resources.toolbox_input
import legado.ui.generated.resources.toolbox_rule
import legado.ui.generated.resources.toolbox_run
import org.jetbrains.compose.resources.stringResource

/**
 * Holds the source list, the chosen source and the test results for the toolbox screen; test runs
 * on its own io scope.
 */
class SourceToolboxModel : ScreenModel {
    private val scope = CoroutineScope(SupervisorJob() + ioDispatcher)
    /**
     * Collected eagerly, so the dropdown has the sources before it is first opened.
     */
    val sources: StateFlow<List<BookSourcePart>> =
        AppDbProviders.get().bookSourceDao.flowAll().stateIn(scope, SharingStarted.Eagerly, emptyList())
    /**
     * Only the list entry is kept here; test reads the full source by its url on each run.
     */
    val source = MutableStateFlow<BookSourcePart?>(null)
    val results = MutableStateFlow<List<String>>(emptyList())

    /** [input]: a URL (fetched) or the content itself; the results are what [rule] picks, one a line. */
    fun test(input: String, rule: String) = scope.launch {
        // A placeholder line is shown while fetching, and it is replaced by the results or by an
        // error line.
        results.value = listOf("…")
        results.value = try {
            // Null when no source is picked or the picked url is no longer in the database.
            val src = source.value?.let { AppDbProviders.get().bookSourceDao.getBookSource(it.bookSourceUrl) }
            // The input is fetched when it is an absolute URL, or when it starts with "/" and a
            // source is chosen. Otherwise it is the content itself, and the source key (or null)
            // serves as its url.
            val (body, url) = if (input.trim().isAbsUrl() || (src != null && input.trim().startsWith("/"))) {
                // The source key is the base for a relative path. The response's final url is kept
                // so the rule resolves links against it.
                AnalyzeUrlCore(input, baseUrl = src?.key, source = src).getStrResponseAwait().let { it.body to it.url }
            } else input to src?.key
            // An empty result shows as one "(nothing)" line, so a finished run still looks
            // different from the placeholder.
            AnalyzeRule(null, src).setContent(body, url).getStringList(rule).ifEmpty { listOf("(nothing)") }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that cancelling the scope ends the run instead of
            // printing it as an error.
            throw e
        } catch (e: Exception) {
            // Any other failure becomes a single result line, using its message or else the
            // exception itself.
            listOf("ERROR: ${e.message ?: e}")
        }
    }

    /**
     * Cancels an unfinished test together with the eager source collection.
     */
    override fun onCleared() = scope.cancel()
}

/**
 * onEdit and onDebug receive the chosen source's url; the screen itself only picks a source and
 * runs tests.
 */
@Composable
fun SourceToolboxScreen(model: SourceToolboxModel, onBack: () -> Unit, onEdit: (String) -> Unit, onDebug: (String) -> Unit) {
    val c = AppTheme.colors
    val sources by model.sources.collectAsState()
    val source by model.source.collectAsState()
    val results by model.results.collectAsState()
    // The input, the rule and the menu flag are kept only while the screen is in composition, not
    // in the model.
    var input by remember { mutableStateOf("") }
    var rule by remember { mutableStateOf("") }
    var pick by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        AppTitleBar(stringResource(Res.string.source_toolbox), onBack = onBack)
        Column(Modifier.weight(1f).padding(horizontal = AppTheme.DesignTokens.spacingLg)) {
            Row {
                Box(Modifier.weight(1f)) {
                    // Shows the chosen source's name and group, or the prompt when none is chosen;
                    // tapping opens the menu.
                    AppTextButton(source?.disPlayNameGroup ?: stringResource(Res.string.select_book_source)) { pick = true }
                    AppDropdownMenu(pick, { pick = false }) {
                        sources.forEach { s ->
                            DropdownMenuItem({ pick = false; model.source.value = s }) { Text(s.disPlayNameGroup, color = c.primaryText) }
                        }
                    }
                }
                // The edit and debug shortcuts appear only once a source is chosen.
                source?.let { s ->
                    AppTextButton(stringResource(Res.string.edit)) { onEdit(s.bookSourceUrl) }
                    AppTextButton(stringResource(Res.string.debug_source)) { onDebug(s.bookSourceUrl) }
                }
            }
            AppTextField(input, { input = it }, Modifier.fillMaxWidth(), label = stringResource(Res.string.toolbox_input))
            AppTextField(rule, { rule = it }, Modifier.fillMaxWidth(), label = stringResource(Res.string.toolbox_rule))
            // A blank rule disables the button, while an empty input is still passed on as
            // content.
            AppTextButton(stringResource(Res.string.toolbox_run), enabled = rule.isNotBlank()) { model.test(input, rule) }
            // Results can be selected and copied.
            SelectionContainer(Modifier.weight(1f)) {
                LazyColumn { items(results) { Text(it, color = c.primaryText) } }
            }
        }
    }
}
