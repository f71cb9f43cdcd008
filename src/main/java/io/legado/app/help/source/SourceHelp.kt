/*
 * Enables, disables or deletes a source by its key, for the dialogs a source's script opens.
 */
package io.legado.app.help.source

import io.legado.app.data.AppDbProviders

object SourceHelp {
    private val dao get() = AppDbProviders.get().bookSourceDao

    /** [type] is the source kind of the request; book sources are the only kind stored. */
    suspend fun enableSource(key: String, @Suppress("UNUSED_PARAMETER") type: Int, enable: Boolean) {
        dao.getBookSource(key)?.let { dao.update(it.copy(enabled = enable)) }
    }

    suspend fun deleteSource(key: String, @Suppress("UNUSED_PARAMETER") type: Int) = dao.delete(key)
}
