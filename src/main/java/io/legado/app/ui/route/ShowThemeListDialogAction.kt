/*
 * Resolves the provider on every invocation and passes the call straight through.
 */
package io.legado.app.ui.route

import io.legado.app.ui.root.PlatformCapabilityProviders

/** ShowThemeListDialog — opens the platform theme-list dialog. */
internal object ShowThemeListDialogAction : () -> Unit {
    override fun invoke() = PlatformCapabilityProviders.get().showThemeListDialog()
}
