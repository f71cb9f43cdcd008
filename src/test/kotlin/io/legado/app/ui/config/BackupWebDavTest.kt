/*
 * Runs a WebDAV backup and restore, and a remote-book download, against the server WebDavServer
 * starts inside a fresh TestHome. The backup test stores a book, a source and a preference, backs
 * up, changes them, restores by name and checks what came back. The remote test uploads a text
 * file, registers the server through RemoteBookScreenModel and polls its state until the download
 * reaches the shelf.
 */
package io.legado.app.ui.config

import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookSource
import io.legado.app.data.entities.Server
import io.legado.app.help.AppWebDav
import io.legado.app.help.WebDav
import io.legado.app.help.config.AppConfigProviders
import io.legado.app.help.config.PreferenceProviders
import io.legado.app.help.storage.BackupConfigShared
import io.legado.app.ui.book.import_.remote.RemoteBookScreenModel
import io.legado.app.ui.book.import_.remote.RemoteBookUiEvent
import io.legado.app.utils.KS_JSON
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class BackupWebDavTest {
    @Test
    fun backupToWebDavAndRestore() = TestHome().use { home ->
        WebDavServer().use { dav ->
            runBlocking {
                val config = AppConfigProviders.get()
                config.webDavUrl = dav.url; config.webDavAccount = "legado"; config.webDavPassword = "legado"
                home.db.bookDao.insert(Book(bookUrl = "http://x/1", name = "Book One"))
                home.db.bookSourceDao.insert(BookSource(bookSourceUrl = "http://x", bookSourceName = "X"))
                val prefs = PreferenceProviders.get()
                prefs.putString("themeMode", "2")
                val folder = File(home.dir, "out").apply { mkdirs() }
                // Besides uploading, the backup is expected to leave exactly one zip in the given
                // local folder.
                AppWebDav.backUpWebDav(folder.path)
                assertEquals(1, folder.listFiles()!!.count { it.name.endsWith(".zip") })
                val names = AppWebDav.getBackupNames()
                assertEquals(1, names.size)

                home.db.bookDao.delete(home.db.bookDao.all().single())
                prefs.putString("themeMode", "1")
                // While themeMode is flagged in ignoreConfig, the restore must not bring back "2",
                // so the "1" set just above survives. The flag is cleared right after so later
                // uses of the shared map see it off again.
                BackupConfigShared.ignoreConfig["themeMode"] = true
                AppWebDav.restoreWebDavBackupByName(names[0])
                BackupConfigShared.ignoreConfig["themeMode"] = false
                assertEquals(listOf("Book One"), home.db.bookDao.all().map { it.name })
                assertEquals("X", home.db.bookSourceDao.getBookSource("http://x")?.bookSourceName)
                assertEquals("1", prefs.getString("themeMode"))
            }
        }
    }

    @Test
    fun remoteBookIsDownloadedToTheShelf() = TestHome().use { home ->
        WebDavServer().use { dav ->
            runBlocking {
                val books = WebDav(dav.url + "shelf", "legado", "legado").apply { makeDir() }
                val txt = File(home.dir, "Remote Tale.txt").apply { writeText("Chapter 1\nOnce upon a time.\n") }
                // The space is percent-encoded in the URL; the listing later shows the decoded
                // name Remote Tale.txt.
                books.upload(books.rootUrl + "Remote%20Tale.txt", txt)
                val server = Server(name = "test", config = KS_JSON.encodeToString(Server.WebDavConfig.serializer(), Server.WebDavConfig(dav.url + "shelf", "legado", "legado")))
                val model = RemoteBookScreenModel()
                model.dispatch(RemoteBookUiEvent.SaveServer(server))
                withTimeout(10_000) { while (model.state.value.files.none { it.name == "Remote Tale.txt" }) delay(50) }
                model.dispatch(RemoteBookUiEvent.Toggle(model.state.value.files.single().path))
                model.dispatch(RemoteBookUiEvent.Download)
                // Waits for both a shelf entry and the end of loading, so onShelf is checked after
                // the model has refreshed its list.
                withTimeout(10_000) { while (home.db.bookDao.all().isEmpty() || model.state.value.loading) delay(50) }
                // The book name is expected to be the file name without its .txt extension.
                assertEquals("Remote Tale", home.db.bookDao.all().single().name)
                assertTrue(model.state.value.files.single().onShelf)
            }
        }
    }
}
