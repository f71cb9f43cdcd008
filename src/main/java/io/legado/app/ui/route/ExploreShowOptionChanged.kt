/*
 * Adapts ExploreShowActions to a no-argument callback that forwards every call to
 * onExploreOptionChanged.
 */
package io.legado.app.ui.route

internal class ExploreShowOptionChanged(
    private val receiver: ExploreShowActions
) : () -> Unit {
    override fun invoke() {
        receiver.onExploreOptionChanged()
    }
}
