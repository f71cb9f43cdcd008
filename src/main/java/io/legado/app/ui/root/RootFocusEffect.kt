/*
 * Requests focus on the root requester, swallowing anything the request throws.
 */
package io.legado.app.ui.root

import androidx.compose.ui.focus.FocusRequester

internal suspend fun rootFocusEffect(rootFocusRequester: FocusRequester) {
    runCatching { rootFocusRequester.requestFocus() }
}
