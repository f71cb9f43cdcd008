/*
 * Builds each desktop store from files in the data folder and registers it. Calling this again
 * builds new stores that read their files afresh.
 */
package io.legado.app.help.config

import io.legado.app.help.FileCache
import io.legado.app.help.FileCacheProviders
import io.legado.app.help.file.AppFilesDirs
import io.legado.app.help.file.appHome
import io.legado.app.help.storage.DataStorage
import io.legado.app.help.storage.DataStorageProviders
import io.legado.app.help.toast.DesktopToaster
import io.legado.app.help.toast.Toasters
import io.legado.app.utils.AwtScreenInfo
import io.legado.app.utils.ScreenInfoProviders
import java.io.File

/** Registers the desktop folders, settings, caches, toasts and screen info; settings are (re)read from disk. */
fun installBaseProviders() {
    val dirs = AppFilesDirs(appHome())
    // Registered before the rest. Other code, such as book storage and the bg folder, reads it
    // through AppFilesDirs.get().
    AppFilesDirs.register(dirs)
    val prefs = FilePreferences(File(dirs.dataDir, "config.properties"))
    PreferenceProviders.register(prefs)
    // The same prefs instance backs both PreferenceProviders and AppConfig, so writes through one
    // show in the other.
    AppConfigProviders.register(AppConfigAccessor(prefs))
    LocalConfigProviders.register(LocalConfigStore(File(dirs.dataDir, "local.properties")))
    ThemeConfigProviders.register(ThemeConfigStore(File(dirs.dataDir, "themeConfig.json")))
    ReadBookConfigProviders.register(ReadBookConfigShared(File(dirs.dataDir, "readConfig.json")))
    FileCacheProviders.register(FileCache(dirs))
    DataStorageProviders.register(DataStorage(dirs))
    Toasters.register(DesktopToaster)
    ScreenInfoProviders.register(AwtScreenInfo)
}
