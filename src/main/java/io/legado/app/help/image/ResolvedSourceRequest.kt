/*
 * Bundles a resolved URL with its request headers and optional source.
 */
package io.legado.app.help.image

import io.legado.app.data.entities.BaseSource

data class ResolvedSourceRequest(
    val url: String,
    val headers: Map<String, String>,
    val source: BaseSource?,
)
