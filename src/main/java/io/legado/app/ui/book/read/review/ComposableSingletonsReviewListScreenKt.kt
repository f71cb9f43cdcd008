/*
 * Stores composable lambdas as values that forward a review image URL, or a nullable avatar URL,
 * with a modifier to shared composables.
 */
package io.legado.app.ui.book.read.review

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal val reviewImageContent: @Composable (String, Modifier) -> Unit = { url, modifier ->
    SharedReviewImage(url, modifier)
}

internal val reviewAvatarContent: @Composable (String?, Modifier) -> Unit = { url, modifier ->
    SharedReviewAvatar(url, modifier)
}
