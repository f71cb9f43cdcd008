/*
 * A suspend callback over four TextPage values that ignores them and returns at once.
 */
package io.legado.app.ui.book.read.page

import io.legado.app.ui.book.read.page.entities.TextPage

class IgnorePagesLambda : suspend (TextPage, TextPage, TextPage, TextPage) -> Unit {
    override suspend fun invoke(p: TextPage, p1: TextPage, p2: TextPage, p3: TextPage) {
    }
}
