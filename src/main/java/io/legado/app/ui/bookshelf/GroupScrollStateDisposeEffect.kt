/*
 * Disposal hook that removes this group's entry, keyed by group id, from the shared scrollStates
 * map when it is disposed.
 */
package io.legado.app.ui.bookshelf

import androidx.compose.runtime.DisposableEffectResult
import io.legado.app.data.entities.BookGroup

internal class GroupScrollStateDisposeEffect(
    private val scrollStates: MutableMap<Long, *>,
    private val group: BookGroup
) : DisposableEffectResult {
    override fun dispose() {
        scrollStates.remove(group.groupId)
    }
}
