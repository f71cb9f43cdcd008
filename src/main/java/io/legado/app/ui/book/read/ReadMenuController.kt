/*
 * Exposes the read menu's state and a call to show it.
 */
package io.legado.app.ui.book.read

interface ReadMenuController {
    val state: ReadMenuState

    fun showMenu()
}
