/*
 * Desktop config provider whose eInk answer prefers an in-memory override, else the shared
 * default.
 */
package io.legado.app.ui.compose.platform

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf

/**
 * Desktop [SharedAppConfigProvider] with an in-memory eInk override.
 */
class DesktopAppConfigProvider : SharedAppConfigProvider() {

    /**
     * Null means no override, so isEInkMode falls back to the parent's value.
     */
    private val eInkOverride by mutableStateOf<Boolean?>(null)

    override fun isEInkMode(): Boolean = eInkOverride ?: super.isEInkMode()
}
