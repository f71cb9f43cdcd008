/*
 * Leaving the audio player with a book that is not on the shelf: add it (then pop) or drop the
 * stored copy (then pop).
 */
package io.legado.app.ui.route

import io.legado.app.model.AudioPlayShared
import io.legado.app.ui.root.AppNavigator

suspend fun AppNavigator.popOrAddToShelf() {
    if (AudioPlayShared.inBookshelf) pop() else confirmAddToShelf()
}

suspend fun AppNavigator.confirmAddToShelf() = addAudioBookToBookshelf(this)

suspend fun AppNavigator.skipAddToShelf() = removeAudioBookFromBookshelf(this)
