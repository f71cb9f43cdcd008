/*
 * Shows the text-selection menu. When a request is present, it builds eight fixed entries and then
 * any platform entries, all bound to the request's selected text, and passes them to
 * AppTextMenuHost. A null request gives null content. Each entry runs its action and then
 * onFinally, and dismissing the host also calls onFinally.
 */
package io.legado.app.ui.reader

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Rect
import io.legado.app.ui.compose.theme.AppTextMenuContent
import io.legado.app.ui.compose.theme.AppTextMenuEntry
import io.legado.app.ui.compose.theme.AppTextMenuHost
import io.legado.app.ui.root.PlatformCapabilityProviders
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.bookmark
import legado.ui.generated.resources.browser
import legado.ui.generated.resources.copy
import legado.ui.generated.resources.lookup_word
import legado.ui.generated.resources.read_aloud
import legado.ui.generated.resources.replace
import legado.ui.generated.resources.search_content
import legado.ui.generated.resources.share
import org.jetbrains.compose.resources.stringResource

/**
 * Returns a 40-by-40 square centred on the point; for x=100, y=200 it spans left 80, top 180,
 * right 120, bottom 220.
 */
internal fun readerMenuAnchor(x: Float, y: Float): Rect {
    val width = 40f
    return Rect(x - width / 2f, y - width / 2f, x + width / 2f, y + width / 2f)
}

@Composable
internal fun ReaderTextActionMenu(
    request: ReaderTextSelectionRequest?,
    actions: ReaderTextActions,
    onFinally: () -> Unit
) {
    val platformActions = rememberReaderTextPlatformActions()
    // The labels are read outside the request branch, so these composable calls run in the same
    // order whether or not a request is present.
    val replaceLabel = stringResource(Res.string.replace)
    val copyLabel = stringResource(Res.string.copy)
    val addBookmarkLabel = stringResource(Res.string.bookmark)
    val aloudLabel = stringResource(Res.string.read_aloud)
    val dictLabel = stringResource(Res.string.lookup_word)
    val searchContentLabel = stringResource(Res.string.search_content)
    val browserLabel = stringResource(Res.string.browser)
    val shareLabel = stringResource(Res.string.share)
    val menuContent = request?.let { req ->
        AppTextMenuContent(
            anchor = req.anchor,
            entries = buildList {
                add(readerTextMenuEntry(req, onFinally, replaceLabel, actions.onReplace))
                // Remembering the lambda keeps one function instance across recompositions while
                // this branch stays in composition.
                val copyAction = remember { { text: String -> PlatformCapabilityProviders.get().copyToClipboard(text) } }
                add(readerTextMenuEntry(req, onFinally, copyLabel, copyAction))
                add(readerTextMenuEntry(req, onFinally, addBookmarkLabel, actions.onBookmark))
                add(readerTextMenuEntry(req, onFinally, aloudLabel, actions.onReadAloud))
                val dictAction = remember { { text: String -> ReaderDictWord.show(text) } }
                add(readerTextMenuEntry(req, onFinally, dictLabel, dictAction))
                add(readerTextMenuEntry(req, onFinally, searchContentLabel, actions.onSearchContent))
                val searchAction = remember { { text: String -> PlatformCapabilityProviders.get().searchWeb(text) } }
                add(readerTextMenuEntry(req, onFinally, browserLabel, searchAction))
                val shareAction = remember { { text: String -> PlatformCapabilityProviders.get().shareText(text) } }
                add(readerTextMenuEntry(req, onFinally, shareLabel, shareAction))
                // Platform actions come after the fixed entries and keep their list order.
                platformActions.forEach { action ->
                    add(readerTextMenuEntry(req, onFinally, action.label, action.onClick))
                }
            }
        )
    }
    AppTextMenuHost(content = menuContent, onDismiss = onFinally)
}

/**
 * The action gets the request's text at click time, and onFinally runs only after the action
 * returns; if the action throws, onFinally is skipped.
 */
private fun readerTextMenuEntry(
    req: ReaderTextSelectionRequest,
    onFinally: () -> Unit,
    label: String,
    action: (String) -> Unit
): AppTextMenuEntry {
    return AppTextMenuEntry(
        label = label,
        onClick = {
            action(req.text)
            onFinally()
        }
    )
}
