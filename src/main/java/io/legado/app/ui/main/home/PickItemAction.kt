/*
 * Binds one item to a pick callback, so calling it runs onPick(item).
 */
package io.legado.app.ui.main.home

private class PickItemAction(
    private val onPick: (Any) -> Unit,
    private val item: Any,
) : () -> Unit {
    override fun invoke() = onPick(item)
}
