/*
 * Keeps a list of named colour themes, read from a JSON file when the store is built and rewritten
 * whole after each change. Reads copy the list and edits change it, both under a lock on the list.
 * Applying a theme parses its colours into the preference store, adding a "Night" suffix to the
 * keys for night themes. It then sets the theme mode and emits a RECREATE event so the UI is
 * rebuilt from those settings.
 */
package io.legado.app.help.config

import io.legado.app.utils.ColorUtils
import io.legado.app.utils.FlowBus
import io.legado.app.utils.KS_JSON
import io.legado.app.utils.ProviderRegistry
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import java.io.File

/** A named theme; colours are "#AARRGGBB" or "#RRGGBB". */
@Serializable
data class ThemeConfigData(
    val themeName: String,
    val isNightTheme: Boolean,
    val primaryColor: String,
    val accentColor: String,
    val backgroundColor: String,
    val bottomBackground: String,
)

/** The theme list, saved as JSON in [file]. */
class ThemeConfigStore(private val file: File) {
    private val serializer = ListSerializer(ThemeConfigData.serializer())
    /**
     * If the file is missing or its JSON fails to decode, the four built-in themes are used. They
     * are first written to the file on the first edit.
     */
    private val list: MutableList<ThemeConfigData> = runCatching {
        KS_JSON.decodeFromString(serializer, file.readText()).toMutableList()
    }.getOrElse { getBuiltinConfigs().toMutableList() }

    fun getBuiltinConfigs(): List<ThemeConfigData> = listOf(
        ThemeConfigData("Light", false, "#FFF5F5F5", "#FF1E88E5", "#FFF5F5F5", "#FFEEEEEE"),
        ThemeConfigData("Sepia", false, "#FFF3EAD8", "#FFB26A00", "#FFF3EAD8", "#FFEAE0CC"),
        ThemeConfigData("Dark", true, "#FF212121", "#FF64B5F6", "#FF212121", "#FF2C2C2C"),
        ThemeConfigData("Black", true, "#FF000000", "#FFFFB74D", "#FF000000", "#FF121212"),
    )

    /**
     * Returns a copy taken under the lock, so callers can iterate over it while another thread
     * edits.
     */
    fun getConfigList(): List<ThemeConfigData> = synchronized(list) { list.toList() }

    fun addConfig(config: ThemeConfigData) = edit { add(config) }

    /**
     * An out-of-range index changes nothing, but the file is still rewritten.
     */
    fun replaceConfig(index: Int, config: ThemeConfigData) = edit { if (index in indices) set(index, config) }

    /** Makes [config] the day or night colours and switches to that mode. */
    fun applyConfig(config: ThemeConfigData) {
        val prefs = PreferenceProviders.get()
        val sfx = if (config.isNightTheme) "Night" else ""
        // A colour that fails to parse leaves its key untouched. For example, the accent of a
        // night theme is stored under "colorAccentNight".
        fun put(key: String, hex: String) = runCatching { ColorUtils.parseColor(hex) }.onSuccess { prefs.putInt(key + sfx, it) }
        put("colorPrimary", config.primaryColor)
        put("colorAccent", config.accentColor)
        put("colorBackground", config.backgroundColor)
        put("colorBottomBackground", config.bottomBackground)
        // The mode is written after the colours, so the rebuild that follows sees all of them.
        prefs.putString("themeMode", themeModeFor(config.isNightTheme))
        applyThemeMode()
    }

    /** Re-applies the theme colours and day/night mode from the settings: the UI is rebuilt. */
    fun applyThemeMode() {
        // tryEmit returns without suspending, so non-suspend code can call this.
        FlowBus.with<Any>("RECREATE").tryEmit("")
    }

    /**
     * The change and the file write share the lock that reads take. The parent folder is created
     * first for a fresh home.
     */
    private fun edit(block: MutableList<ThemeConfigData>.() -> Unit) = synchronized(list) {
        list.block()
        file.parentFile?.mkdirs()
        file.writeText(KS_JSON.encodeToString(serializer, list))
    }
}

object ThemeConfigProviders : ProviderRegistry<ThemeConfigStore>()
