/*
 * Builds a cold flow that turns source parts into full BookSource records, looked up by URL only
 * when collected.
 */
package io.legado.app.ui.book.read

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.BookSource
import io.legado.app.data.entities.BookSourcePart

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

fun autoChangeSourceSearch(sources: List<BookSourcePart>): Flow<BookSource> {
    return flow {
        for (s in sources) {
            // Lookups run in list order, so emission order follows the input; an empty list emits
            // nothing.
            val bs = AppDbProviders.get().bookSourceDao.getBookSource(s.bookSourceUrl)
            // Only sources still present in the database are emitted
            if (bs != null) emit(bs)
        }
    }
}
