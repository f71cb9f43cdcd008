/*
 * Private pairing of a source URL with an optional data key.
 */
package io.legado.app.ui.root

private data class SourceLoginPayload(
    val sourceUrl: String,
    val dataKey: String?,
)
