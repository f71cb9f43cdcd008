/*
 * Moves the pager to a page, jumping there at once when eInk is true and animating otherwise.
 */
package io.legado.app.ui.bookshelf

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToTargetPage(
    eInk: Boolean,
    pagerState: PagerState,
    targetIndex: Int
) {
    if (eInk) {
        pagerState.scrollToPage(targetIndex)
    } else {
        pagerState.animateScrollToPage(targetIndex)
    }
}
