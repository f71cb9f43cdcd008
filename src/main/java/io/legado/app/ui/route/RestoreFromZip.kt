package io.legado.app.ui.route

import io.legado.app.help.storage.RestoreShared

/**
 * Restores library data from the given ZIP file via [RestoreShared].
 *
 * @param path Path of the backup ZIP.
 * @return the result reported by [RestoreShared.restoreFromZip].
 */
internal suspend fun restoreFromZip(path: String): Boolean = RestoreShared.restoreFromZip(path)
