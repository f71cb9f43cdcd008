/*
 * What the text-selection menu, the image menu and the word lookup show: set by the platform when a
 * selection is made or an image long-pressed, drawn over the page by ReaderPopups.
 */
package io.legado.app.ui.reader

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import io.legado.app.ui.book.read.ReadBookEvents
import io.legado.app.ui.compose.platform.BackLayerHandler
import io.legado.app.ui.compose.theme.AppTextMenuContent
import io.legado.app.ui.compose.theme.AppTextMenuEntry
import io.legado.app.ui.compose.theme.AppTextMenuHost
import io.legado.app.ui.dict.DictDialogHost

/** The selected [text] and where the menu points to, in page coordinates. */
class ReaderTextSelectionRequest(val text: String, val anchor: Rect)

/** The menu entries that act on the reader. */
class ReaderTextActions(
    val onReplace: (String) -> Unit,
    val onBookmark: (String) -> Unit,
    val onReadAloud: (String) -> Unit,
    val onSearchContent: (String) -> Unit,
)

object ReaderTextSelection {
    var request by mutableStateOf<Pair<ReaderTextSelectionRequest, ReaderTextActions>?>(null)
        private set

    fun show(text: String, x: Float, y: Float, actions: ReaderTextActions) {
        request = ReaderTextSelectionRequest(text, readerMenuAnchor(x, y)) to actions
    }

    fun dismiss() {
        request = null
    }
}

/** The image menu: where it points, its entries, and what closing it does. */
class ImageActionMenuRequest(val anchor: Rect, val entries: List<ImageActionMenuEntry>, val onDismiss: () -> Unit)

typealias ImageActionMenuEntry = AppTextMenuEntry

object ReaderImageActionMenu {
    var request by mutableStateOf<ImageActionMenuRequest?>(null)
        private set

    fun show(request: ImageActionMenuRequest) {
        this.request = request
    }

    fun dismiss() {
        request = null
    }
}

/** The word to look up in the dictionaries, while its dialog shows. */
object ReaderDictWord {
    var word by mutableStateOf<String?>(null)
        private set

    fun show(text: String) {
        word = text
    }

    fun dismiss() {
        word = null
    }
}

@Composable
fun ReaderPopups() {
    ReaderDictWord.word?.let { io.legado.app.ui.dict.DictDialogHost(it) { ReaderDictWord.dismiss() } }
    ReaderImageActionMenu.request?.let {
        // Esc closes the menu alone, not the reader under it
        BackLayerHandler(onBack = it.onDismiss)
        AppTextMenuHost(AppTextMenuContent(it.anchor, it.entries), it.onDismiss)
    }
    val (request, actions) = ReaderTextSelection.request ?: return
    val close: () -> Unit = {
        ReaderTextSelection.dismiss()
        ReadBookEvents.postSelectionCancel()
    }
    BackLayerHandler(onBack = close)
    ReaderTextActionMenu(request, actions, close)
}
