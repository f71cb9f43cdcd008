/*
 * Each invocation looks up the provider afresh and forwards to it, storing nothing.
 */
package io.legado.app.ui.route

import io.legado.app.ui.root.PlatformCapabilityProviders

/** ShowCustomizeDayThemeDialog — opens the platform customize-day-theme dialog. */
internal object ShowCustomizeDayThemeDialogAction : () -> Unit {
    override fun invoke() = PlatformCapabilityProviders.get().showCustomizeDayThemeDialog()
}
