/*
 * Five orientation policies; Unspecified has ordinal zero, ReversePortrait ordinal four.
 */
package io.legado.app.ui.root

enum class OrientationPolicy {
    Unspecified,
    Portrait,
    Landscape,
    Sensor,
    ReversePortrait
}
