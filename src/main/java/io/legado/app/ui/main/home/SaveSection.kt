/*
 * Saves a section in the named tab, adding it when editing is null and otherwise updating the
 * existing entry.
 */
package io.legado.app.ui.main.home

import io.legado.app.data.entities.HomeSection
import io.legado.app.help.HomeTabHelpShared

fun saveSection(
    editing: HomeSection?,
    tabTitle: String,
    finalSection: HomeSection,
) {
    if (editing == null) {
        HomeTabHelpShared.addSection(tabTitle, finalSection)
    } else {
        HomeTabHelpShared.updateSection(tabTitle, finalSection)
    }
}
