/*
 * Provides the avatar and image renderers for the review list dialog. Each is a thin forward to a
 * shared review composable, passing the same url and modifier.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import io.legado.app.ui.book.read.review.SharedReviewAvatar
import io.legado.app.ui.book.read.review.SharedReviewImage

/** Shared composable lambdas used by ReviewListDialogHost. */
object `ComposableSingletons$ReviewListDialogHostKt` {

    /**
     * The avatar url is nullable and passed on as is, so handling a missing avatar is left
     * entirely to SharedReviewAvatar.
     */
    internal val `lambda$-1450105397`: @Composable (String?, Modifier) -> Unit = composableLambdaInstance(
        key = -1450105397,
        tracked = false,
        @Composable { url: String?, modifier: Modifier ->
            SharedReviewAvatar(
                url,
                modifier,
            )
        },
    ) as @Composable (String?, Modifier) -> Unit

    /**
     * The image url is non-null in this signature, so callers must already hold a url before using
     * this renderer.
     */
    internal val `lambda$-267872662`: @Composable (String, Modifier) -> Unit = composableLambdaInstance(
        key = -267872662,
        tracked = false,
        @Composable { url: String, modifier: Modifier ->
            SharedReviewImage(
                url,
                modifier,
            )
        },
    ) as @Composable (String, Modifier) -> Unit
}
