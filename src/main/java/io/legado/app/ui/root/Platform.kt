/*
 * What the screens ask of the host system, registered at start by the platform (see ui.root.desktop).
 */
package io.legado.app.ui.root

import androidx.compose.runtime.staticCompositionLocalOf
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.data.entities.BookSource
import io.legado.app.help.coroutine.Coroutine
import io.legado.app.help.file.AppFilesDirs
import io.legado.app.help.toast.Toasters
import io.legado.app.utils.KS_JSON
import io.legado.app.utils.ProviderRegistry
import kotlinx.coroutines.flow.StateFlow
import java.io.File

interface PlatformCapabilities {
    /** "" while the web service is off. */
    val webServiceAddress: StateFlow<String>
    fun setWebService(enabled: Boolean)
    fun applyDayNight()
    fun copyToClipboard(text: String)
    fun openExternalUrl(url: String, mimeType: String? = null)
    fun shareText(text: String)
    fun searchWeb(text: String)
    fun openWebView(url: String, sourceOrigin: String? = null, sourceName: String? = null)
    fun openTtsSettings()
    fun showThemeListDialog()
    fun showBookshelfLayoutDialog()
    fun showBottomNavConfigDialog()
    fun showCustomizeDayThemeDialog()
    fun showCustomizeNightThemeDialog()
    fun showDefaultCoverGallery(isNight: Boolean)
    fun refreshDefaultCover()
    val launcherIconChangeSupported: Boolean
    fun changeLauncherIcon(name: String)
    fun showReviewListDialog(book: Book, chapter: BookChapter?, paragraphIndex: Int)
    fun showBookSourceVariableDialog(source: BookSource)
    fun showBookVariableDialog(book: Book)
    val isTablet: Boolean
    val supportsSystemBack: Boolean
    val dialogTransitionSpec: DialogTransitionSpec
    /** Font files for the reader: the program's fonts folder, the chosen font folder, the system's. */
    fun scanFontItems(): List<io.legado.app.ui.book.read.config.FontItem>
}

interface PlatformServices {
    val files: PlatformFiles
    val window: WindowController
    val browser: BrowserService
    /** The text of a text file the user picks, or null. */
    suspend fun pickTextFile(): String?
}

/** File dialogs and the program's own image files; each call blocks until the user has chosen. */
interface PlatformFiles {
    fun pickFile(filter: FileFilter): String?
    fun pickDirectory(): String?
    fun saveFile(suggestedName: String): String? = saveFile(FileSaveRequest(suggestedName))
    fun saveFile(request: FileSaveRequest): String?
    fun checkWrite(path: String): Boolean
    /** Keeps a copy of a picked welcome image; returns its path, or null when it could not be kept. */
    fun processWelcomeImage(rawPath: String, oldPath: String?, isNight: Boolean): String?
    fun discardPickedFile(path: String)
    /** True saved, false failed, null cancelled. */
    fun saveImageRememberingDir(fileName: String, bytes: ByteArray): Boolean?
}

interface WindowController {
    fun setFullscreen(fullscreen: Boolean)
    fun setSystemBars(policy: SystemBarsPolicy)
    fun setLightIconOverlay(light: Boolean)
}

/** An empty extension list allows every file. */
data class FileFilter(val extensions: List<String> = emptyList()) {
    companion object {
        val text = FileFilter(listOf("txt", "json"))
        val images = FileFilter(listOf("jpg", "jpeg", "png", "gif", "webp", "bmp"))
    }
}

data class FileSaveRequest(val suggestedName: String, val allowedExtensions: List<String> = emptyList())

object PlatformCapabilityProviders : ProviderRegistry<PlatformCapabilities>()
object PlatformServiceProviders : ProviderRegistry<PlatformServices>()

val LocalPlatformCapabilities = staticCompositionLocalOf { PlatformCapabilityProviders.get() }

/** Asks where to save [text] and writes it there. */
fun pushExportDispatch(fileName: String, text: String, mimeType: String) {
    Coroutine.async {
        val ext = fileName.substringAfterLast('.', "")
        val path = PlatformServiceProviders.get().files
            .saveFile(FileSaveRequest(fileName, listOfNotNull(ext.ifEmpty { null }))) ?: return@async
        val ok = runCatching { File(path).writeText(text) }.isSuccess
        Toasters.get().toast(if (ok) "Exported to $path" else "Export failed: $path")
    }
}

/** The image's own file name from [src], with an extension read from [bytes] when it has none. */
fun imageSaveFileName(src: String, bytes: ByteArray): String {
    val name = src.substringBefore('?').substringAfterLast('/').takeIf { it.isNotBlank() && !src.startsWith("data:") }
        ?: "image_${System.currentTimeMillis()}"
    if ('.' in name) return name
    val b = bytes.take(12).map { it.toInt() and 0xff }
    val ext = when {
        b.size >= 4 && b[0] == 0x89 && b[1] == 0x50 -> "png"
        b.size >= 3 && b[0] == 0xff && b[1] == 0xd8 -> "jpg"
        b.size >= 3 && b[0] == 0x47 && b[1] == 0x49 -> "gif"
        b.size >= 12 && b[8] == 0x57 && b[9] == 0x45 -> "webp"
        else -> "img"
    }
    return "$name.$ext"
}

fun encodeSourceVariableOverlayPayload(source: BookSource): String =
    KS_JSON.encodeToString(SourceVariableOverlayPayload.serializer(), SourceVariableOverlayPayload(source))

/** Crash reports written to the program's crash folder, newest first. */
object CrashLogProvider {
    data class CrashLogEntry(val name: String, val lastModified: Long)

    private val dir get() = AppFilesDirs.get().crashDir

    fun record(thread: Thread, e: Throwable) = runCatching {
        File(dir, "crash_${System.currentTimeMillis()}.txt").writeText("Thread: ${thread.name}\n${e.stackTraceToString()}")
    }

    fun loadCrashLogs(): List<CrashLogEntry> =
        dir.listFiles()?.filter { it.isFile }?.sortedByDescending { it.lastModified() }
            ?.map { CrashLogEntry(it.name, it.lastModified()) }.orEmpty()

    fun readCrashLog(name: String): String? = File(dir, name).takeIf { it.isFile }?.readText()

    fun clearCrashLogs() {
        dir.listFiles()?.forEach { it.delete() }
    }
}
