/*
 * Saves a section on the IO dispatcher, then announces the change on the homeSection bus and
 * closes the editor through onDismiss.
 */
package io.legado.app.ui.main.home

import io.legado.app.data.entities.HomeSection
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.utils.FlowBus
import kotlinx.coroutines.withContext

suspend fun saveHomeSection(
    editing: HomeSection?,
    tabTitle: String,
    finalSection: HomeSection,
    onDismiss: () -> Unit,
) {
    withContext(ioDispatcher) {
        saveSection(editing, tabTitle, finalSection)
    }
    // The same event goes to both the plain and the sticky channel
    val event = HomeSectionEvent(if (editing == null) "add" else "update", tabTitle, finalSection)
    FlowBus.with("homeSection").tryEmit(event)
    FlowBus.withSticky("homeSection").tryEmit(event)
    onDismiss()
}
