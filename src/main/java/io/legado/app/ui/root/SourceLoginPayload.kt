/*
 * The "sourceLogin" overlay payload: a source URL and an optional IntentData key (book, chapter).
 */
package io.legado.app.ui.root

import kotlinx.serialization.Serializable

@Serializable
internal data class SourceLoginPayload(
    val sourceUrl: String,
    val dataKey: String?,
)
