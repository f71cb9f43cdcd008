/*
 * Exposes the default TOC rule import from DefaultDataShared as a suspending call.
 */
package io.legado.app.ui.route

import io.legado.app.help.DefaultDataShared

suspend fun importDefaultTocRules() {
    DefaultDataShared.importDefaultTocRules()
}
