/*
 * Scrolls the explore list back to its first item, jumping at once in e-ink mode instead of
 * animating.
 */
package io.legado.app.ui.route

import androidx.compose.foundation.lazy.LazyListState

import io.legado.app.help.config.AppConfigAccessor

internal suspend fun scrollExploreToTop(appConfig: AppConfigAccessor, exploreListState: LazyListState) {
    if (appConfig.isEInkMode) {
        exploreListState.scrollToItem(0)
    } else {
        exploreListState.animateScrollToItem(0)
    }
}
