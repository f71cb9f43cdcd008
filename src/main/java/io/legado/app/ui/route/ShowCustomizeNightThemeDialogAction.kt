/*
 * Gets the provider when invoked and forwards the request, keeping no reference between calls.
 */
package io.legado.app.ui.route

import io.legado.app.ui.root.PlatformCapabilityProviders

/** ShowCustomizeNightThemeDialog — opens the platform customize-night-theme dialog. */
internal object ShowCustomizeNightThemeDialogAction : () -> Unit {
    override fun invoke() = PlatformCapabilityProviders.get().showCustomizeNightThemeDialog()
}
