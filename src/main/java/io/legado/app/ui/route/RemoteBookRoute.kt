/*
 * Remote books: a WebDAV server's folders with book files to download to the bookshelf; the menu
 * picks, adds, edits or deletes servers.
 */
package io.legado.app.ui.route

import androidx.compose.foundation.layout.Box
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dns
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import io.legado.app.data.entities.Server
import io.legado.app.ui.book.import_.ImportMenuItem
import io.legado.app.ui.book.import_.ImportSortItem
import io.legado.app.ui.book.import_.remote.RemoteBookScreenModel
import io.legado.app.ui.book.import_.remote.RemoteBookUiEvent
import io.legado.app.ui.book.import_.remote.ServerConfigDialog
import io.legado.app.ui.compose.component.AppDropdownMenu
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.RouteEntry
import io.legado.app.ui.root.ScreenModelStore

@Composable
fun RemoteBookRoute(entry: RouteEntry, navigator: AppNavigator, screenModelStore: ScreenModelStore) {
    // The model is kept in screenModelStore under this entry, so its servers, path and selection
    // survive recomposition.
    val model = screenModelStore.getOrCreateTyped(entry) { RemoteBookScreenModel() }
    val state by model.state.collectAsState()
    val servers by model.servers.collectAsState()
    val serverId by model.serverId.collectAsState()
    // menu controls the server dropdown; every menu item closes it after dispatching.
    var menu by remember { mutableStateOf(false) }
    // The server edited in the dialog; a new Server() to add one.
    var editing by remember { mutableStateOf<Server?>(null) }
    // current is null when serverId matches no saved server, for example 0 for the backup server.
    // The title then has no ": name" suffix.
    val current = servers.firstOrNull { it.id == serverId }
    // Up is enabled only while parentOf returns a parent for the current path. The other callbacks
    // map one-to-one onto RemoteBookUiEvent.
    ImportFilesContent(
        "Remote books" + (current?.name?.let { ": $it" } ?: ""), state, model.parentOf(state.path) != null, { navigator.pop() },
        { model.dispatch(RemoteBookUiEvent.Up) }, { model.dispatch(RemoteBookUiEvent.Open(it)) },
        { model.dispatch(RemoteBookUiEvent.Toggle(it)) }, { model.dispatch(RemoteBookUiEvent.SelectAll(it)) },
        { model.dispatch(RemoteBookUiEvent.Sort(it)) }, { model.dispatch(RemoteBookUiEvent.Download) },
    ) {
        Box {
            IconButton({ menu = true }) { Icon(Icons.Filled.Dns, "Servers", tint = AppTheme.colors.primaryText) }
            AppDropdownMenu(menu, { menu = false }) {
                // The backup server shows as selected whenever no saved server is current.
                // Choosing it sends id 0.
                ImportSortItem("Backup WebDAV server (books folder)", current == null) { model.dispatch(RemoteBookUiEvent.SelectServer(0)); menu = false }
                // A server with a blank name is labelled by its WebDAV url, or by an empty label
                // when it has no WebDAV config.
                servers.forEach { s -> ImportSortItem(s.name.ifBlank { s.getWebDavConfig()?.url.orEmpty() }, s.id == serverId) { model.dispatch(RemoteBookUiEvent.SelectServer(s.id)); menu = false } }
                // A new Server() opens the dialog in add mode. Saving it dispatches SaveServer
                // just as an edit does.
                ImportMenuItem("Add a server") { editing = Server(); menu = false }
                // Edit and Delete are listed only while a saved server is current.
                current?.let { s ->
                    ImportMenuItem("Edit this server") { editing = s; menu = false }
                    ImportMenuItem("Delete this server") { model.dispatch(RemoteBookUiEvent.DeleteServer(s)); menu = false }
                }
                ImportMenuItem("Refresh") { model.dispatch(RemoteBookUiEvent.Refresh); menu = false }
            }
        }
    }
    // Saving dispatches SaveServer with the dialog's result and clears editing. Cancel only clears
    // editing.
    editing?.let { s ->
        ServerConfigDialog(s, { model.dispatch(RemoteBookUiEvent.SaveServer(it)); editing = null }, { editing = null })
    }
}
