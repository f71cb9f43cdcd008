/*
 * Holds one paragraph's planned review bubble between validation and the later in-place mutation.
 */
package io.legado.app.ui.book.read.page.entities

import io.legado.app.ui.book.read.page.entities.column.ReviewColumn

internal class PendingReviewBubble(
    val line: TextLine,
    val count: Int,
    val bubbleWidth: Float,
    val existing: ReviewColumn?
)
