/*
 * Suspending entry point that forwards the scope and font list state to rescanFontItems unchanged.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.MutableState
import io.legado.app.ui.book.read.config.FontItem
import kotlinx.coroutines.CoroutineScope

suspend fun rescanFontItemsInScope(scope: CoroutineScope, fontItems: MutableState<List<FontItem>>) {
    rescanFontItems(scope, fontItems)
}
