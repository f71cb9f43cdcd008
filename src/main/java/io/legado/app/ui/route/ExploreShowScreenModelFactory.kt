/*
 * Supplies a new ExploreShowScreenModel each time it is invoked, as a no-argument factory.
 */
package io.legado.app.ui.route

import io.legado.app.ui.book.explore.ExploreShowScreenModel
import io.legado.app.ui.root.ScreenModel

internal class ExploreShowScreenModelFactory : () -> ScreenModel {
    override fun invoke(): ScreenModel = ExploreShowScreenModel()
}
