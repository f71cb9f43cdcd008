/*
 * Wraps the set of string keys held under the name forward.
 */
package io.legado.app.ui.root

internal data class SharedPageFlights(
    val forward: Set<String>,
)
