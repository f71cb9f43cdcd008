/*
 * Holds the default keyboard action and can only be created inside this module.
 */
package io.legado.app.ui.compose.component

class KeyboardActionScope internal constructor(
    private val performDefaultAction: () -> Unit,
)
