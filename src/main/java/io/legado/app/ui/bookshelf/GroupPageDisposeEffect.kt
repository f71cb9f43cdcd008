/*
 * Disposal hook that tells the view model, by group id, that this group's page has left
 * composition.
 */
package io.legado.app.ui.bookshelf

import androidx.compose.runtime.DisposableEffectResult
import io.legado.app.data.entities.BookGroup

internal class GroupPageDisposeEffect(
    private val viewModel: BookshelfViewModel,
    private val group: BookGroup
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.releaseGroupFlow(group.groupId)
    }
}
