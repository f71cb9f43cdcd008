/*
 * Removes a section from the named home tab, matching it by the section's id.
 */
package io.legado.app.ui.main.home

import io.legado.app.data.entities.HomeSection
import io.legado.app.help.HomeTabHelpShared

fun deleteSection(tabTitle: String, section: HomeSection) {
    HomeTabHelpShared.removeSection(tabTitle, section.id)
}
