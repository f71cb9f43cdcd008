/*
 * Suspends while reading the pinned explore entries through PinnedExploreHelp.
 */
package io.legado.app.ui.main.home

import io.legado.app.data.entities.PinnedExplore
import io.legado.app.help.PinnedExploreHelp

internal suspend fun loadPinnedExplores(): List<PinnedExplore> {
    return PinnedExploreHelp.getPinnedExplores()
}
