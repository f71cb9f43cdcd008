/*
 * Carries an action name and tab title for a home-section change, with an optional section.
 */
package io.legado.app.ui.main.home

import io.legado.app.data.entities.HomeSection

data class HomeSectionEvent(
    val action: String,
    val tabTitle: String,
    val section: HomeSection? = null,
) {
    companion object
}
