/*
 * A section's more action delegates entirely to openExploreShow, so both open the same screen.
 */
package io.legado.app.ui.route

import io.legado.app.data.entities.HomeSection
import io.legado.app.ui.root.AppNavigator

// Opens the explore screen for the section's "more" action.
internal suspend fun openHomeMore(section: HomeSection, navigator: AppNavigator) {
    openExploreShow(section, navigator)
}
