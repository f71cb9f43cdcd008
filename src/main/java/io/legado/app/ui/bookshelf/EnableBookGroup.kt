/*
 * Passes -1L to the book group DAO's enableGroup from a suspending call.
 */
package io.legado.app.ui.bookshelf

import io.legado.app.data.AppDbProviders

internal suspend fun enableBookGroup() {
    AppDbProviders.get().bookGroupDao.enableGroup(-1L)
}
