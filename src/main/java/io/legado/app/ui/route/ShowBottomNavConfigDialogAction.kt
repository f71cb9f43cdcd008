/*
 * Fetches the provider at call time and forwards the request, holding no state itself.
 */
package io.legado.app.ui.route

import io.legado.app.ui.root.PlatformCapabilityProviders

/** ShowBottomNavConfigDialog — opens the platform bottom navigation config dialog. */
internal object ShowBottomNavConfigDialogAction : () -> Unit {
    override fun invoke() = PlatformCapabilityProviders.get().showBottomNavConfigDialog()
}
