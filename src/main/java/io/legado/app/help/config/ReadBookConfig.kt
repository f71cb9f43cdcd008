/*
 * Holds the reading styles and reader settings, loaded from a JSON file at construction and
 * written back by save. Each ReadStyleConfig carries day and night colours or background images
 * plus a full set of text and layout values. The layout properties of ReadBookConfigShared forward
 * through a reflective delegate, either to the selected style or, when shareLayout is on, to one
 * shared style. Background images live in the bg folder and are stored by bare file name. Import
 * and export move a style and its images in and out of a zip.
 */
package io.legado.app.help.config

import androidx.compose.runtime.staticCompositionLocalOf
import io.legado.app.exception.NoStackTraceException
import io.legado.app.help.file.AppFilesDirs
import io.legado.app.utils.ColorUtils
import io.legado.app.utils.KS_JSON
import io.legado.app.utils.ProviderRegistry
import kotlinx.serialization.Serializable
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty

/**
 * The name of the style JSON inside an exported zip; import fails without it.
 */
private const val CONFIG_NAME = "readConfig.json"

/** Folder of reading background images (bgType 2 names a file here). */
private fun bgDir() = File(AppFilesDirs.get().dataDir, "bg").apply { mkdirs() }

/**
 * Absolute names are used as given. Bare names resolve in the bg folder, which is created on each
 * call.
 */
private fun bgFile(name: String) = File(name).let { if (it.isAbsolute) it else File(bgDir(), name) }

/**
 * One reading style. Background and text colour have a day and a night variant; bgType 0 is a
 * colour in bgStr, 2 an image file. The text/layout half is used unless layouts are shared.
 */
@Serializable
data class ReadStyleConfig(
    var name: String = "",
    var bgType: Int = 0,
    var bgStr: String = "#FFFFFFFF",
    var textColor: String = "#FF222222",
    var bgTypeNight: Int = 0,
    var bgStrNight: String = "#FF000000",
    var textColorNight: String = "#FFADADAD",
    var textFont: String = "",
    var textBold: Int = 0,
    var textSize: Int = 20,
    var letterSpacing: Float = 0.1f,
    var lineSpacingExtra: Int = 12,
    var paragraphSpacing: Int = 2,
    var paragraphIndent: String = "　　",
    var titleMode: Int = 0,
    var titleSize: Int = 0,
    var titleTopSpacing: Int = 0,
    var titleBottomSpacing: Int = 0,
    var paddingTop: Int = 6,
    var paddingBottom: Int = 6,
    var paddingLeft: Int = 16,
    var paddingRight: Int = 16,
    var textFullJustify: Boolean = true,
    var textBottomJustify: Boolean = true,
) {
    /**
     * Day is used when no AppConfig is registered. The night variants apply only under theme mode
     * "2".
     */
    private val night get() = AppConfigProviders.getOrNull()?.isNightTheme == true

    private fun color(s: String) = runCatching { ColorUtils.parseColor(s) }.getOrDefault(0)

    fun curBgType(): Int = if (night) bgTypeNight else bgType

    fun curBgStr(): String = if (night) bgStrNight else bgStr

    /**
     * Image backgrounds give colour 0; curBgImageSource covers them instead.
     */
    fun curBgColor(): Int = if (curBgType() == 0) color(curBgStr()) else 0

    fun curTextColor(): Int = color(if (night) textColorNight else textColor)

    /**
     * Only the variant of the current day or night mode changes.
     */
    fun setCurBg(type: Int, name: String) {
        if (night) { bgTypeNight = type; bgStrNight = name } else { bgType = type; bgStr = name }
    }

    /** Path of the current background image, null for a colour background. */
    fun curBgImageSource(): String? = if (curBgType() == 0) null else bgFile(curBgStr()).path
}

object ReadConfigDefaults {
    /**
     * Built fresh on each call, so editing one list never changes another.
     */
    fun builtinStyles(): List<ReadStyleConfig> = listOf(
        ReadStyleConfig("White"),
        ReadStyleConfig("Sepia", bgStr = "#FFF4ECD8", textColor = "#FF5B4636"),
        ReadStyleConfig("Green", bgStr = "#FFCCE8CF", textColor = "#FF2B3A2E"),
        ReadStyleConfig("Grey", bgStr = "#FFE0E0E0", textColor = "#FF333333"),
        ReadStyleConfig("Dark", bgStr = "#FF1E1E1E", textColor = "#FF9E9E9E"),
    )

    /**
     * The fields are numbers and strings, so the copy shares no mutable state with the source.
     */
    fun newStyleFrom(config: ReadStyleConfig): ReadStyleConfig = config.copy()
}

/**
 * The shape stored on disk. Keys absent from the JSON take these defaults.
 */
@Serializable
private class StoredReadConfig(
    val styleSelect: Int = 0,
    val shareLayout: Boolean = false,
    val pageAnim: Int = 0,
    val autoReadSpeed: Int = 10,
    val configList: List<ReadStyleConfig> = ReadConfigDefaults.builtinStyles(),
    val shareConfig: ReadStyleConfig = ReadStyleConfig("Shared"),
)

/** Reading styles and reader settings, saved as JSON in [file] by [save]. */
class ReadBookConfigShared(private val file: File) {
    /**
     * A missing, unreadable or malformed file falls back to all defaults.
     */
    private val stored = runCatching { KS_JSON.decodeFromString(StoredReadConfig.serializer(), file.readText()) }
        .getOrElse { StoredReadConfig() }

    /**
     * An empty stored list is replaced by the built-in styles, so the list starts out non-empty.
     */
    val configList: MutableList<ReadStyleConfig> =
        stored.configList.ifEmpty { ReadConfigDefaults.builtinStyles() }.toMutableList()
    private val shareConfig = stored.shareConfig
    /**
     * The setter clamps: with five styles, 9 becomes 4 and -1 becomes 0. The stored value read at
     * start skips the setter, so durConfig clamps again.
     */
    var styleSelect: Int = stored.styleSelect
        set(v) { field = v.coerceIn(0, configList.lastIndex) }
    var shareLayout: Boolean = stored.shareLayout

    /** 0 cover, 1 slide, 2 simulation, 3 scroll, 4 none. */
    var pageAnim: Int = stored.pageAnim

    /** Seconds per page of auto paging; saved at once. */
    var autoReadSpeed: Int = stored.autoReadSpeed
        set(v) { field = v; save() }

    /** The selected style; setting replaces it. */
    var durConfig: ReadStyleConfig
        get() = configList[styleSelect.coerceIn(0, configList.lastIndex)]
        set(v) { configList[styleSelect.coerceIn(0, configList.lastIndex)] = v }
    /**
     * The same object as durConfig. Its colours and background stay per style even while
     * shareLayout sends layout values to the shared style.
     */
    val config: ReadStyleConfig get() = durConfig

    /**
     * Chosen on every access, so switching shareLayout redirects all layout properties at once.
     */
    private val layout get() = if (shareLayout) shareConfig else durConfig

    private class Layout<T>(val p: KMutableProperty1<ReadStyleConfig, T>) {
        /**
         * For example, with shareLayout off and styleSelect 2, reading textSize returns
         * configList[2].textSize.
         */
        operator fun getValue(t: ReadBookConfigShared, k: KProperty<*>): T = p.get(t.layout)
        operator fun setValue(t: ReadBookConfigShared, k: KProperty<*>, v: T) = p.set(t.layout, v)
    }

    var textFont by Layout(ReadStyleConfig::textFont)
    var textBold by Layout(ReadStyleConfig::textBold)
    var textSize by Layout(ReadStyleConfig::textSize)
    var letterSpacing by Layout(ReadStyleConfig::letterSpacing)
    var lineSpacingExtra by Layout(ReadStyleConfig::lineSpacingExtra)
    var paragraphSpacing by Layout(ReadStyleConfig::paragraphSpacing)
    var paragraphIndent by Layout(ReadStyleConfig::paragraphIndent)
    var titleMode by Layout(ReadStyleConfig::titleMode)
    var titleSize by Layout(ReadStyleConfig::titleSize)
    var titleTopSpacing by Layout(ReadStyleConfig::titleTopSpacing)
    var titleBottomSpacing by Layout(ReadStyleConfig::titleBottomSpacing)
    var paddingTop by Layout(ReadStyleConfig::paddingTop)
    var paddingBottom by Layout(ReadStyleConfig::paddingBottom)
    var paddingLeft by Layout(ReadStyleConfig::paddingLeft)
    var paddingRight by Layout(ReadStyleConfig::paddingRight)
    var textFullJustify by Layout(ReadStyleConfig::textFullJustify)
    var textBottomJustify by Layout(ReadStyleConfig::textBottomJustify)

    @Synchronized
    fun save() {
        // A copy of configList is encoded. Only autoReadSpeed saves on its own; every other change
        // reaches disk only when this runs.
        val s = StoredReadConfig(styleSelect, shareLayout, pageAnim, autoReadSpeed, configList.toList(), shareConfig)
        file.parentFile?.mkdirs()
        file.writeText(KS_JSON.encodeToString(StoredReadConfig.serializer(), s))
    }

    /** Copies a picked image into the background folder; returns the name to store in bgStr. */
    fun setBgFromPath(path: String): String {
        val src = File(path)
        // A file with the same name in the bg folder is replaced.
        src.copyTo(File(bgDir(), src.name), overwrite = true)
        // bgFile resolves this bare name back to the copied file.
        return src.name
    }

    /** A style from a config zip (JSON plus its background images) or from plain JSON. */
    fun import(bytes: ByteArray): ReadStyleConfig {
        // Zip data starts with "PK". Anything else, including data shorter than two bytes, is
        // parsed as one style's JSON.
        if (bytes.size < 2 || bytes[0] != 'P'.code.toByte() || bytes[1] != 'K'.code.toByte()) {
            return KS_JSON.decodeFromString(ReadStyleConfig.serializer(), bytes.decodeToString())
        }
        // Entries are keyed by base name, so folders inside the zip are flattened. A later entry
        // with the same name replaces an earlier one.
        val entries = HashMap<String, ByteArray>()
        ZipInputStream(bytes.inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.filterNot { it.isDirectory }
                .forEach { entries[File(it.name).name] = zip.readBytes() }
        }
        val json = entries[CONFIG_NAME] ?: throw NoStackTraceException("$CONFIG_NAME not found in zip")
        val c = KS_JSON.decodeFromString(ReadStyleConfig.serializer(), json.decodeToString())
        // An image is written only for an image background whose file is in the zip; a colour
        // background keeps its colour string.
        for ((type, name) in listOf(c.bgType to c.bgStr, c.bgTypeNight to c.bgStrNight)) {
            val data = entries[File(name).name]
            if (type != 0 && data != null) File(bgDir(), File(name).name).writeBytes(data)
        }
        // Stored paths become bare names so that bgFile finds the copies. For example,
        // "/x/bg/paper.jpg" becomes "paper.jpg".
        if (c.bgType != 0) c.bgStr = File(c.bgStr).name
        if (c.bgTypeNight != 0) c.bgStrNight = File(c.bgStrNight).name
        return c
    }

    fun importFromPath(path: String): ReadStyleConfig = import(File(path).readBytes())

    /** Writes the selected style and its images to a zip in the cache folder; returns its path. */
    fun exportZipPath(): String {
        val c = durConfig
        // A fixed file name, overwritten by each export.
        val out = File(AppFilesDirs.get().cacheDir, "readConfig.zip")
        ZipOutputStream(out.outputStream()).use { z ->
            z.putNextEntry(ZipEntry(CONFIG_NAME))
            z.write(KS_JSON.encodeToString(ReadStyleConfig.serializer(), c).toByteArray())
            // Only image backgrounds whose files exist are packed. A day and night pair that
            // shares one file name gives a single entry.
            listOf(c.bgType to c.bgStr, c.bgTypeNight to c.bgStrNight)
                .filter { it.first != 0 }.map { bgFile(it.second) }.filter { it.isFile }.distinctBy { it.name }
                .forEach { f ->
                    z.putNextEntry(ZipEntry(f.name))
                    f.inputStream().use { it.copyTo(z) }
                }
        }
        return out.path
    }

    fun exportConfigZip(): String = exportZipPath()
}

object ReadBookConfigProviders : ProviderRegistry<ReadBookConfigShared>() {
    val readBookConfig: ReadBookConfigShared get() = get()
}

/** The reading config for compose code: `LocalReadConfigProviders.current.readBookConfig`. */
val LocalReadConfigProviders = staticCompositionLocalOf { ReadBookConfigProviders }
