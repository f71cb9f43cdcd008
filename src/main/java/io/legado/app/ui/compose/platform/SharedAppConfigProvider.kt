/*
 * Reports e-ink mode from the shared config helper; open so it can be overridden.
 */
package io.legado.app.ui.compose.platform

import io.legado.app.help.config.currentEInkMode

open class SharedAppConfigProvider : AppConfigProvider {
    override fun isEInkMode(): Boolean = currentEInkMode()
}
