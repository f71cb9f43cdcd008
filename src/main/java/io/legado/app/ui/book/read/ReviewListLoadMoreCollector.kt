/*
 * Consumes scroll events and requests more reviews when the end of the list is reached. The state
 * holders are read on each emit, so every check sees current values.
 */
package io.legado.app.ui.book.read

import io.legado.app.data.entities.Review

import kotlinx.coroutines.flow.FlowCollector

/** Triggers load-more once the list is scrolled to the end and more reviews are available. */
internal class ReviewListLoadMoreCollector<T>(
    private val reviewsRef: androidx.compose.runtime.State<List<Review>>,
    private val footerHasMoreRef: androidx.compose.runtime.State<Boolean>,
    private val footerLoadingRef: androidx.compose.runtime.State<Boolean>,
    private val onLoadMoreRef: androidx.compose.runtime.State<() -> Unit>,
) : FlowCollector<Pair<Boolean, Int>> {
    override suspend fun emit(value: Pair<Boolean, Int>) {
        val (atEnd, _) = value
        // An empty list, no further pages or a load already running each suppress the call, so
        // repeated end events start no duplicate load.
        if (atEnd &&
            reviewsRef.value.isNotEmpty() &&
            footerHasMoreRef.value &&
            !footerLoadingRef.value
        ) {
            onLoadMoreRef.value()
        }
    }
}
