/*
 * Returns the first emission of flowExplore(true) as a one-off list, so the flow is not kept
 * collected.
 */
package io.legado.app.ui.main.home

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.BookSourcePart
import kotlinx.coroutines.flow.first

suspend fun loadExploreParts(): List<BookSourcePart> {
    return AppDbProviders.get().bookSourceDao.flowExplore(true).first()
}
