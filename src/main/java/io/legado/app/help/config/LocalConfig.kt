package io.legado.app.help.config

import io.legado.app.help.file.AppFilesDirs
import io.legado.app.utils.ProviderRegistry
import java.io.File

/** Settings of this installation only (seen-help versions and the like); not part of backups. */
class LocalConfigStore(file: File) : FilePreferences(file)

object LocalConfigProviders : ProviderRegistry<LocalConfigStore>()

object LocalConfigShared {
    /**
     * True when version [ver] of something was already seen under [key]; otherwise records it and
     * returns false. A stored false under [firstKey] (older "first open" flag) counts as version 1.
     */
    fun isLastVersion(
        ver: Int,
        key: String,
        firstKey: String?,
        getInt: (String, Int) -> Int,
        putInt: (String, Int) -> Unit,
        getBoolean: (String, Boolean) -> Boolean,
    ): Boolean {
        var seen = getInt(key, 0)
        if (seen == 0 && firstKey != null && !getBoolean(firstKey, true)) seen = 1
        if (seen >= ver) return true
        putInt(key, ver)
        return false
    }
}

/** A stored image path as an existing absolute file path (relative paths are under the data folder), else null. */
fun resolveImagePath(path: String?): String? {
    val p = path?.trim()?.removePrefix("file://")?.takeIf { it.isNotEmpty() } ?: return null
    val f = File(p).let { if (it.isAbsolute) it else File(AppFilesDirs.get().dataDir, p) }
    return f.takeIf { it.isFile }?.path
}
