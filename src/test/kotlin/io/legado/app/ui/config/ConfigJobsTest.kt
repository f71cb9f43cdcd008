/*
 * Exercises the configuration screens' jobs inside a fresh TestHome: opening the theme list and
 * applying a theme, default covers, the background image as drawn by a Compose scene, the welcome
 * image, and other settings including database shrinking. Image tests copy the picked file into
 * the home, later delete the copy, and check that the picked original survives. Navigator and
 * platform capabilities are registered only in tests whose code path needs them.
 */
package io.legado.app.ui.config

import io.legado.app.data.entities.Book
import io.legado.app.help.book.BookType
import io.legado.app.help.config.PreferenceProviders
import io.legado.app.help.config.ThemeConfigProviders
import io.legado.app.model.BookCoverShared
import io.legado.app.model.addDefaultCover
import io.legado.app.model.deleteImageIfUnreferenced
import io.legado.app.model.removeDefaultCover
import io.legado.app.model.commitBackgroundImage
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.AppNavigatorProviders
import io.legado.app.ui.root.AppRoot
import io.legado.app.ui.root.AppRoute
import io.legado.app.ui.root.PlatformCapabilityProviders
import io.legado.app.ui.root.desktop.DesktopPlatformCapabilities
import io.legado.app.ui.root.desktop.DesktopPlatformServices
import io.legado.app.ui.route.ShowThemeListDialogAction
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.delay
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ConfigJobsTest {
    /**
     * Only the fourth of the eight callbacks is supplied, as the theme-list action; the rest do
     * nothing.
     */
    private fun model(onThemeList: () -> Unit = {}) = ThemeConfigScreenModel({}, {}, {}, onThemeList, {}, {}, {}, {})

    @Test
    fun themeListOpensAndAppliesATheme() = TestHome().use {
        val navigator = AppNavigator().also(AppNavigatorProviders::register)
        PlatformCapabilityProviders.register(DesktopPlatformCapabilities())
        model(ShowThemeListDialogAction).dispatch(ThemeConfigUiEvent.ThemeList)
        assertEquals(listOf("themeList"), navigator.overlays.value.map { it.kind })
        // The first night theme in the list; applying it is expected to set themeMode to "2" and
        // store its accent in colorAccentNight.
        val dark = ThemeConfigProviders.get().getConfigList().first { it.isNightTheme }
        ThemeConfigProviders.get().applyConfig(dark)
        val prefs = PreferenceProviders.get()
        assertEquals("2", prefs.getString("themeMode"))
        // Parsed as Long, then narrowed, so an eight-digit ARGB string still fits. For example,
        // "#FF3F51B5" gives 4282339765, whose toInt() is -12627531, while toInt(16) on that text
        // would throw.
        assertEquals(dark.accentColor.removePrefix("#").toLong(16).toInt(), prefs.getInt("colorAccentNight"))
    }

    @Test
    fun defaultCoversAreCopiedListedAndDeleted() = TestHome().use { home ->
        val prefs = PreferenceProviders.get()
        // The bytes are not an image; the cover helpers only copy, list and delete the file.
        val img = File(home.dir, "pick.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        addDefaultCover(prefs, "defaultCoverDark", img.path)
        val covers = BookCoverShared.listDefaultCovers(prefs, "defaultCoverDark")
        assertEquals(1, covers.size)
        assertTrue(covers[0].startsWith(home.dir.path) && covers[0] != img.path)
        removeDefaultCover(prefs, "defaultCoverDark", covers[0])
        assertTrue(BookCoverShared.listDefaultCovers(prefs, "defaultCoverDark").isEmpty())
        assertFalse(File(covers[0]).exists())
        assertTrue(img.exists())
    }

    @Test
    fun themeBackgroundImageIsStoredAndDrawnBehindTheScreens() = TestHome().use { home ->
        PlatformCapabilityProviders.register(DesktopPlatformCapabilities())
        val prefs = PreferenceProviders.get()
        val picked = File(home.dir, "bg.png").also { f ->
            ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, 4, 4, IntArray(16) { 0xFF0000 }, 0, 4) }, "png", f)
        }
        // The returned path points to the stored copy and is saved together with the blur value 5.
        val kept = importBgImage(picked.path, false, prefs, 5)!!
        assertEquals(kept to 5, prefs.getString("backgroundImage") to prefs.getInt("backgroundImageBlurring"))
        // Renders the About screen in a 300x300 scene, samples the green channel at (150, 290)
        // near the bottom centre, and closes the scene.
        fun screenGreen() = ImageComposeScene(300, 300) { AppRoot(AppNavigator(listOf(AppRoute.About))) }
            .let { scene -> scene.render(); scene.render().toComposeImageBitmap().toPixelMap()[150, 290].green.also { scene.close() } }
        // Green stays below 0.8 while the red background is drawn and must rise above 0.9 once
        // commitBackgroundImage clears it.
        assertTrue(screenGreen() < 0.8f)
        commitBackgroundImage(prefs, false, null, 0)
        assertTrue(screenGreen() > 0.9f)
    }

    @Test
    fun welcomeImageIsKeptAndClearedFile() = TestHome().use { home ->
        val prefs = PreferenceProviders.get()
        val picked = File(home.dir, "w.jpg").apply { writeBytes(byteArrayOf(9)) }
        val kept = DesktopPlatformServices(WindowState()).files.processWelcomeImage(picked.path, null, false)!!
        prefs.putString("welcomeImagePath", kept)
        val model = WelcomeConfigScreenModel()
        model.dispatch(WelcomeConfigUiEvent.ImagePicked(false, kept))
        assertEquals(kept, model.state.value.welcomeImage)
        // The preference is cleared before deleteImageIfUnreferenced, so welcomeImagePath no
        // longer refers to the kept file, and the file is expected to be deleted.
        prefs.putString("welcomeImagePath", null)
        model.dispatch(WelcomeConfigUiEvent.ImageCleared(false))
        deleteImageIfUnreferenced(kept, true, "welcomeImagePath")
        assertNull(model.state.value.welcomeImage)
        assertFalse(File(kept).exists())
        assertTrue(picked.exists())
    }

    @Test
    fun otherSettingsAndShrinkDatabase() = TestHome().use { home ->
        val model = OtherConfigScreenModel()
        model.dispatch(OtherConfigUiEvent.Put("threadCount", 8))
        assertEquals(8, PreferenceProviders.get().getInt("threadCount"))
        runBlocking {
            // Book b combines the text and notShelf flags. Shrinking is expected to remove it and
            // keep the shelf book a.
            home.db.bookDao.insert(Book(bookUrl = "a", name = "A"), Book(bookUrl = "b", name = "B", type = BookType.text or BookType.notShelf))
            model.dispatch(OtherConfigUiEvent.ShrinkDatabase)
            // busy stays non-null while the shrink runs; this loop has no timeout of its own.
            while (model.state.value.busy != null) delay(20)
            assertEquals(listOf("a"), home.db.bookDao.all().map { it.bookUrl })
            assertFalse(home.db.bookDao.has("b"))
        }
    }
}
