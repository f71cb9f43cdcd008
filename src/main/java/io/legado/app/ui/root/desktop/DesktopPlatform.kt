/*
 * The desktop side of PlatformCapabilities and PlatformServices: Swing file dialogs, the AWT
 * clipboard and browser, and the Compose window. What a desktop lacks (share sheet, system bars,
 * launcher icons, system speech settings) is said in a toast.
 */
package io.legado.app.ui.root.desktop

import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.data.entities.BookSource
import io.legado.app.help.config.PreferenceProviders
import io.legado.app.help.coroutine.Coroutine
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.help.file.AppFilesDirs
import io.legado.app.help.toast.Toasters
import io.legado.app.ui.compose.platform.DesktopThemeStoreProvider
import io.legado.app.ui.compose.platform.SharedEventBusProvider
import io.legado.app.ui.root.AppNavigatorProviders
import io.legado.app.ui.root.AppOverlay
import io.legado.app.ui.root.AppRoute
import io.legado.app.ui.root.BookVariableOverlayPayload
import io.legado.app.ui.root.BrowserService
import io.legado.app.ui.root.DialogTransitionSpec
import io.legado.app.ui.root.FileFilter
import io.legado.app.ui.root.FileSaveRequest
import io.legado.app.ui.root.PlatformCapabilities
import io.legado.app.ui.root.PlatformFiles
import io.legado.app.ui.root.PlatformServices
import io.legado.app.ui.root.SystemBarsPolicy
import io.legado.app.ui.root.TransitionEasing
import io.legado.app.ui.root.WindowController
import io.legado.app.ui.root.encodeSourceVariableOverlayPayload
import io.legado.app.ui.root.toRouteRef
import io.legado.app.utils.FlowBus
import io.legado.app.utils.KS_JSON
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import java.awt.Desktop
import java.awt.EventQueue
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import java.net.URI
import java.net.URLEncoder
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

private fun toast(text: String) = Toasters.get().toast(text)

/**
 * Shows a Dialog overlay of the given kind through the navigator; the payload is empty unless one
 * is passed.
 */
private fun overlay(kind: String, payload: String = "") =
    AppNavigatorProviders.get().showOverlay(AppOverlay.Dialog(kind, payload))

class DesktopPlatformCapabilities : PlatformCapabilities {
    // Holds "" while the web service is off, and otherwise the address that WebService.start
    // returned.
    private val address = MutableStateFlow("")
    override val webServiceAddress: StateFlow<String> = address

    // Disabling stops the service and publishes "". Enabling publishes start's result, or "" plus
    // a toast when start throws.
    override fun setWebService(enabled: Boolean) {
        if (!enabled) io.legado.app.web.WebService.stop()
        address.value = if (!enabled) "" else runCatching { io.legado.app.web.WebService.start() }
            .onFailure { toast("The web service could not start: ${it.message}") }.getOrDefault("")
    }

    // Each call flips the stored dark flag and asks the UI to recreate, so two calls in a row
    // return to the first theme.
    override fun applyDayNight() {
        val store = DesktopThemeStoreProvider()
        store.updateDark(!store.isDark)
        SharedEventBusProvider().emitRecreate()
    }

    override fun copyToClipboard(text: String) {
        runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null) }
            .onSuccess { toast("Copied") }.onFailure { toast("No clipboard: ${it.message}") }
    }

    // The mime type plays no part on the desktop; the URL goes straight to browse.
    override fun openExternalUrl(url: String, mimeType: String?) = browse(url)

    // With no share sheet, the text is put on the clipboard instead and a toast says so.
    override fun shareText(text: String) {
        runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null) }
            .onSuccess { toast("No share sheet on the desktop: the text was copied to the clipboard") }
            .onFailure { toast("No share sheet on the desktop, and no clipboard: ${it.message}") }
    }

    // The query is URL-encoded as UTF-8 before it is appended, so "a b" is sent as "a+b".
    override fun searchWeb(text: String) = browse("https://www.bing.com/search?q=" + URLEncoder.encode(text, Charsets.UTF_8))

    // On the desktop the web view is an in-app route, not a separate window.
    override fun openWebView(url: String, sourceOrigin: String?, sourceName: String?) =
        AppNavigatorProviders.get().push(AppRoute.WebView(url, sourceName, sourceOrigin))

    override fun openTtsSettings() = toast("The desktop has no system speech settings")
    override fun showThemeListDialog() = overlay("themeList")
    override fun showBookshelfLayoutDialog() = overlay("bookshelfLayout")
    override fun showBottomNavConfigDialog() = overlay("bottomNavConfig")
    // The payload "day" or "night" tells the customizeTheme overlay which theme to edit.
    override fun showCustomizeDayThemeDialog() = overlay("customizeTheme", "day")
    override fun showCustomizeNightThemeDialog() = overlay("customizeTheme", "night")
    // The flag travels as the text "true" or "false".
    override fun showDefaultCoverGallery(isNight: Boolean) = overlay("defaultCoverGallery", isNight.toString())

    override fun refreshDefaultCover() {
        // tryEmit does not suspend; the payload carries nothing, and listeners react to the event
        // itself.
        FlowBus.with<String>("defaultCoverChanged").tryEmit("")
    }

    override val launcherIconChangeSupported = false
    override fun changeLauncherIcon(name: String) = toast("The desktop launcher icon cannot be changed")

    override fun showReviewListDialog(book: Book, chapter: BookChapter?, paragraphIndex: Int) =
        AppNavigatorProviders.get().push(AppRoute.ReviewList(book.toRouteRef(), chapter, paragraphIndex))

    override fun showBookSourceVariableDialog(source: BookSource) =
        overlay("sourceVariable", encodeSourceVariableOverlayPayload(source))

    // The database lookup runs inside Coroutine.async. When the book's origin has no source, a
    // toast is shown and no overlay opens.
    override fun showBookVariableDialog(book: Book) {
        Coroutine.async {
            val source = AppDbProviders.get().bookSourceDao.getBookSource(book.origin)
                ?: return@async toast("The book's source is not in the database")
            val payload = BookVariableOverlayPayload(book, source)
            overlay("bookVariable", KS_JSON.encodeToString(BookVariableOverlayPayload.serializer(), payload))
        }
    }

    override val isTablet = false

    override fun scanFontItems(): List<io.legado.app.ui.book.read.config.FontItem> {
        val home = System.getProperty("user.home")
        // Searched in order: the program's fonts folder, the preferred font folder when one is
        // set, then the usual Linux, macOS and Windows font folders. WINDIR falls back to
        // C:/Windows.
        val dirs = listOfNotNull(
            File(AppFilesDirs.get().dataDir, "fonts"), PreferenceProviders.getOrNull()?.getStringOrNull("fontFolder")?.let(::File),
            File("/usr/share/fonts"), File("/usr/local/share/fonts"), File(home, ".fonts"), File(home, ".local/share/fonts"),
            File("/System/Library/Fonts"), File("/Library/Fonts"), File(System.getenv("WINDIR") ?: "C:/Windows", "Fonts"),
        )
        // Only folders that exist are walked, to depth 5, keeping .ttf and .otf in any case (so
        // "Arial.TTF" counts). Duplicate paths are dropped, for example when the preferred folder
        // is the program's own, and the rest is sorted by lower-cased file name.
        return dirs.filter { it.isDirectory }.flatMap { d -> d.walkTopDown().maxDepth(5).filter { it.isFile && it.extension.lowercase() in setOf("ttf", "otf") } }
            .distinctBy { it.path }.sortedBy { it.name.lowercase() }.map { io.legado.app.ui.book.read.config.FontItem(it.nameWithoutExtension, it.path) }
    }
    override val supportsSystemBack = false
    // Dialogs enter over 200 ms with deceleration, a fade-in and a scale from 0.92, and leave over
    // 150 ms with acceleration.
    override val dialogTransitionSpec = DialogTransitionSpec(
        200, TransitionEasing.DecelerateQuad, true, 0.92f, 150, TransitionEasing.AccelerateQuad,
    )
}

/** Opens [url] in the system browser, or says what would have opened. */
internal fun browse(url: String) {
    // This is null when AWT reports no desktop support, as on a headless system.
    val desktop = Desktop.isDesktopSupported().takeIf { it }?.let { Desktop.getDesktop() }
    if (desktop == null || !desktop.isSupported(Desktop.Action.BROWSE)) return toast("No browser to open $url")
    // Opening the browser runs on its own thread so the caller never waits; a failure only shows a
    // toast.
    Thread { runCatching { desktop.browse(URI(url)) }.onFailure { toast("Could not open $url: ${it.message}") } }.start()
}

/**
 * Runs block on the AWT event thread and blocks the caller until it is done; an exception is
 * caught there and rethrown in the caller. When already on that thread the block runs directly,
 * since invokeAndWait cannot be called from the event thread itself.
 */
private fun <T> onEdt(block: () -> T): T {
    if (EventQueue.isDispatchThread()) return block()
    var result: Result<T>? = null
    EventQueue.invokeAndWait { result = runCatching(block) }
    return result!!.getOrThrow()
}

class DesktopPlatformServices(windowState: WindowState) : PlatformServices {
    /** The program's window, owner of the file dialogs; set once it is open. */
    @Volatile
    var awtWindow: java.awt.Window? = null
    /**
     * This is the folder of the last chosen file, used as the next chooser's starting folder. It
     * is written from the calling thread after each approved choice.
     */
    private var lastDir: File? = null

    override val browser = object : BrowserService {
        override fun openUrl(url: String) = browse(url)
    }

    override val window = object : WindowController {
        override fun setFullscreen(fullscreen: Boolean) {
            // Leaving fullscreen always returns to a floating window, not to a maximized one.
            windowState.placement = if (fullscreen) WindowPlacement.Fullscreen else WindowPlacement.Floating
        }

        // A desktop window has no status or navigation bars to show, hide or tint.
        override fun setSystemBars(policy: SystemBarsPolicy) = Unit
        override fun setLightIconOverlay(light: Boolean) = Unit
    }

    /**
     * The chooser is built and shown on the event thread. setup configures it and returns the
     * dialog's result, and only an approved choice yields a file and updates lastDir. A null dir
     * leaves JFileChooser at its own default folder.
     */
    private fun choose(dir: File? = lastDir, setup: JFileChooser.() -> Int): File? = onEdt {
        val chooser = JFileChooser(dir)
        if (chooser.setup() == JFileChooser.APPROVE_OPTION) chooser.selectedFile else null
    }?.also { lastDir = it.parentFile }

    private fun JFileChooser.only(extensions: List<String>) {
        // An empty list keeps the accept-all filter. Otherwise the filter is described by the
        // joined list, e.g. "txt, json".
        if (extensions.isNotEmpty()) fileFilter = FileNameExtensionFilter(extensions.joinToString(), *extensions.toTypedArray())
    }

    override val files = object : PlatformFiles {
        override fun pickFile(filter: FileFilter) = choose { only(filter.extensions); showOpenDialog(awtWindow) }?.path

        override fun pickDirectory() = choose {
            fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
            showOpenDialog(awtWindow)
        }?.path

        override fun saveFile(request: FileSaveRequest) = choose {
            only(request.allowedExtensions)
            // Placing the suggested name in the current folder prefills the name field.
            selectedFile = File(currentDirectory, request.suggestedName)
            showSaveDialog(awtWindow)
        }?.path

        // A folder is checked itself and a file through its parent, so a bare name with no parent
        // gives false.
        override fun checkWrite(path: String) = File(path).let { if (it.isDirectory) it else it.parentFile }?.canWrite() == true

        // The pick is copied into the welcome folder under a timestamped name, taking the
        // extension from rawPath or "img" when it has no dot. The old copy is deleted only if it
        // lies in that folder and is not the new file, and any failure returns null.
        override fun processWelcomeImage(rawPath: String, oldPath: String?, isNight: Boolean): String? = runCatching {
            val dir = File(AppFilesDirs.get().dataDir, "welcome").apply { mkdirs() }
            val ext = rawPath.substringAfterLast('.', "img")
            val copy = File(dir, "${if (isNight) "welcome_dark" else "welcome"}_${System.currentTimeMillis()}.$ext")
            File(rawPath).copyTo(copy)
            oldPath?.let(::File)?.takeIf { it.parentFile == dir && it != copy }?.delete()
            copy.path
        }.getOrNull()

        // A desktop pick is the user's own file, not a temporary copy: nothing to discard.
        override fun discardPickedFile(path: String) = Unit

        override fun saveImageRememberingDir(fileName: String, bytes: ByteArray): Boolean? {
            val prefs = PreferenceProviders.getOrNull()
            // The chooser starts in the saved image folder preference, falling back to lastDir.
            val dir = prefs?.getStringOrNull("imageSaveDir")?.let(::File) ?: lastDir
            val file = choose(dir) { selectedFile = File(currentDirectory, fileName); showSaveDialog(awtWindow) } ?: return null
            // The folder is remembered before the write, so it is kept even when writing fails.
            prefs?.putString("imageSaveDir", file.parent)
            return runCatching { file.writeBytes(bytes) }.isSuccess
        }
    }

    /**
     * The chooser blocks until the user picks, so it runs on ioDispatcher. A cancelled pick gives
     * null, while a read failure throws to the caller.
     */
    override suspend fun pickTextFile(): String? = withContext(ioDispatcher) {
        files.pickFile(FileFilter.text)?.let { File(it).readText() }
    }
}
