/*
 * Holds a page's shared-element role with page and photo tokens. Reads of the tokens go through
 * Compose snapshot state.
 */
package io.legado.app.ui.root

import androidx.compose.runtime.mutableStateOf

internal class SharedCoverBinding(
    val pageRole: SharedPageRole,
    pageToken: String? = null,
    photoToken: String? = null,
) {
    /**
     * Reads made during composition are tracked by Compose, unlike a plain field.
     */
    private val pageTokenState = mutableStateOf(pageToken)
    private val photoTokenState = mutableStateOf(photoToken)

    val pageToken: String?
        get() = pageTokenState.value

    val photoToken: String?
        get() = photoTokenState.value
}
