/*
 * Callbacks a review list screen invokes for going back, loading more, changing sort, clicks,
 * expanding by key, voting, deleting, opening replies, posting, and tapping avatars or images.
 */
package io.legado.app.ui.book.read.review

import io.legado.app.data.entities.Review

interface ReviewListUiActions {
    fun onBack()
    fun onLoadMore()
    fun onChangeSort(sort: Int)
    fun onReviewClick(review: Review)
    fun onReviewLongClick(review: Review)
    fun onToggleExpand(key: String)
    fun onVoteUp(review: Review)
    fun onVoteDown(review: Review)
    fun onDeleteClick(review: Review)
    fun onOpenReplies(review: Review)
    fun onPostClick()
    fun onAvatarClick(url: String)
    fun onImageClick(url: String)
}
