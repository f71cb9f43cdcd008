/*
 * Keys a window of pages by instance identity, so a page rebuilt with equal content yields a
 * different key.
 */
package io.legado.app.ui.book.read.page

import io.legado.app.ui.book.read.page.entities.TextPage

class PageWindowKey(
    private val pages: List<TextPage>
) {
    // Two keys are equal when they hold the very same page instances in the same order
    override fun equals(other: Any?): Boolean {
        return other is PageWindowKey &&
            other.pages.size == pages.size &&
            pages.indices.all { pages[it] === other.pages[it] }
    }

    /**
     * Hashing only the size stays consistent with equals, because equal keys always have equal
     * sizes; windows of the same length share one hash.
     */
    override fun hashCode(): Int = pages.size
}
