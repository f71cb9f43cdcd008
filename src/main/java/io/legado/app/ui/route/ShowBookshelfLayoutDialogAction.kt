/*
 * Looks up the provider anew on each call and delegates to it, keeping no state.
 */
package io.legado.app.ui.route

import io.legado.app.ui.root.PlatformCapabilityProviders

/** ShowBookshelfLayoutDialog — opens the platform bookshelf layout dialog. */
internal object ShowBookshelfLayoutDialogAction : () -> Unit {
    override fun invoke() = PlatformCapabilityProviders.get().showBookshelfLayoutDialog()
}
