/*
 * Tracks the one attached ReaderScreenModel; each attach replaces the previous one.
 */
package io.legado.app.ui.book.read

/**
 * Holder for the currently-attached [ReaderScreenModel].
 */
object ReaderScreenModelRegistry {
    @Volatile
    private var current: ReaderScreenModel? = null

    fun attach(screenModel: ReaderScreenModel) {
        current = screenModel
    }

    fun detach(screenModel: ReaderScreenModel) {
        // A detach from a stale model leaves a newer attachment in place.
        if (current == screenModel) current = null
    }
}
