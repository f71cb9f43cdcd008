/*
 * Fetches the source for a label on the IO dispatcher, then selects it and clears the explore
 * choice.
 */
package io.legado.app.ui.main.home

import androidx.compose.runtime.MutableState
import io.legado.app.data.entities.BookSource
import io.legado.app.help.coroutine.ioDispatcher
import kotlinx.coroutines.withContext

suspend fun loadSelectedSource(
    part: BookSourceLabel,
    selectedSource: MutableState<BookSource?>,
    selectedExploreUrl: MutableState<String?>,
    selectedExploreName: MutableState<String?>,
) {
    // A null result returns early, so the current selection and explore fields stay as they were.
    val source = withContext(ioDispatcher) { findPartSource(part) } ?: return
    selectedSource.value = source
    selectedExploreUrl.value = null
    selectedExploreName.value = null
}
