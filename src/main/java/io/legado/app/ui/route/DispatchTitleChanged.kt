/*
 * Wraps a title string in a TitleChanged event and dispatches it to the given screen model.
 */
package io.legado.app.ui.route

import io.legado.app.ui.book.explore.ExploreShowScreenModel
import io.legado.app.ui.book.explore.ExploreShowUiEvent

internal fun dispatchTitleChanged(
    screenModel: ExploreShowScreenModel,
    title: String
) {
    screenModel.dispatch(ExploreShowUiEvent.TitleChanged(title))
}
