/*
 * Supplies a fresh MangaReaderScreenModel each time this factory function is invoked.
 */
package io.legado.app.ui.route

import io.legado.app.ui.book.manga.MangaReaderScreenModel
import io.legado.app.ui.root.ScreenModel

internal class MangaReaderScreenModelFactory :
    (() -> ScreenModel) {
    override fun invoke(): ScreenModel = MangaReaderScreenModel()
}
