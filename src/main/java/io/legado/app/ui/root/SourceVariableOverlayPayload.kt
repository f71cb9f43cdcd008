/*
 * Serializable wrapper that carries a single BookSource as an overlay payload.
 */
package io.legado.app.ui.root

import io.legado.app.data.entities.BookSource
import kotlinx.serialization.Serializable

@Serializable
data class SourceVariableOverlayPayload(
    val source: BookSource,
)
