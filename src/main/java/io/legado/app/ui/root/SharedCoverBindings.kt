/*
 * Pairs a book cover in a list with the same cover on the page it opens: the list side builds the
 * page token pushed with the route, the page side receives it as the entry's sharedToken.
 */
package io.legado.app.ui.root

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember

internal val LocalSharedCoverBinding = compositionLocalOf<SharedCoverBinding?> { null }

@Composable
internal fun rememberSharedCoverSourceBinding(sourceKey: String, pairBlockId: String): SharedCoverBinding {
    val pageId = LocalRouteEntry.current?.id?.value ?: 0L
    return remember(pageId, sourceKey, pairBlockId) {
        SharedCoverBinding(SharedPageRole.Source, SharedPairKeys.pageToken(pageId, pairBlockId, sourceKey))
    }
}

@Composable
internal fun rememberSharedCoverDestinationBinding(pageId: Long, sharedToken: String?): SharedCoverBinding =
    remember(pageId, sharedToken) {
        SharedCoverBinding(SharedPageRole.Destination, sharedToken, SharedPairKeys.photoToken(pageId))
    }
