/*
 * A source lookup is either still querying or resolved, and resolved may hold null.
 */
package io.legado.app.ui.root

import io.legado.app.data.entities.BookSource

internal sealed interface PhotoSourceState {
    data object Querying : PhotoSourceState
    data class Resolved(val source: BookSource?) : PhotoSourceState
}
