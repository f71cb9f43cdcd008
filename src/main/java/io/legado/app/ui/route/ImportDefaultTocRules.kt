/*
 * Suspending wrapper that imports the default TXT table-of-contents rules through
 * DefaultDataShared.
 */
package io.legado.app.ui.route

import io.legado.app.help.DefaultDataShared

private suspend fun importDefaultTocRules() {
    DefaultDataShared.importDefaultTocRules()
}
