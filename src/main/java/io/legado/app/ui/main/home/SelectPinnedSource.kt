/*
 * Looks up a pinned explore's source on the IO dispatcher. If no source is found, it shows a toast
 * with noExploreText; otherwise it fills the three selection states.
 */
package io.legado.app.ui.main.home

import androidx.compose.runtime.MutableState

import io.legado.app.data.entities.BookSource
import io.legado.app.data.entities.PinnedExplore
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.help.toast.Toasters

import kotlinx.coroutines.withContext

internal suspend fun selectPinnedSource(
    noExploreText: String,
    fav: PinnedExplore,
    selectedSource: MutableState<BookSource?>,
    selectedExploreUrl: MutableState<String?>,
    selectedExploreName: MutableState<String?>,
) {
    val resolved = withContext(ioDispatcher) {
        findFavSource(fav)
    }
    if (resolved == null) {
        Toasters.get().toast(noExploreText)
        // On failure, the early return leaves all three states unchanged.
        return
    }
    selectedSource.value = resolved
    selectedExploreUrl.value = fav.categoryUrl
    selectedExploreName.value = fav.categoryName
}
