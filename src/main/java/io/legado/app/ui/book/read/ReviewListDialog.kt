/*
 * The review list of a paragraph (or the replies of one review): title bar, sort chips, the
 * reviews with votes, replies, copy and delete, a footer that loads more at the list's end, and
 * the input bar that opens the post sheet.
 */
package io.legado.app.ui.book.read

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.legado.app.data.entities.Review
import io.legado.app.ui.book.read.review.reviewAvatarContent
import io.legado.app.ui.book.read.review.reviewImageContent
import io.legado.app.ui.compose.theme.AppTheme
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.copy
import legado.ui.generated.resources.delete
import legado.ui.generated.resources.review_no_more
import legado.ui.generated.resources.review_reply
import legado.ui.generated.resources.review_sort_hot
import legado.ui.generated.resources.review_sort_new
import org.jetbrains.compose.resources.stringResource

/**
 * Renders a paragraph's review list, or one review's replies when parentReview is set. All state
 * comes in as parameters and every action goes out through a callback. Sort chip index i is passed
 * to onSwitchSort as the sort value: 0 is hot, 1 is new.
 */
@Composable
fun ReviewListDialog(
    titleText: String,
    parentReview: Review?,
    totalText: String,
    repliesText: String,
    inputHint: String,
    reviews: List<Review>,
    sortType: Int,
    isLoading: Boolean,
    hasMore: Boolean,
    expandedKeys: Set<String>,
    votedIds: Set<String>,
    votedDownIds: Set<String>,
    onBack: () -> Unit,
    onLoadMore: () -> Unit,
    onSwitchSort: (Int) -> Unit,
    onReply: (Review) -> Unit,
    onCopyText: (Review) -> Unit,
    onToggleExpand: (String) -> Unit,
    onVoteUp: (Review) -> Unit,
    onVoteDown: (Review) -> Unit,
    onDelete: (Review) -> Unit,
    onOpenReplies: (Review) -> Unit,
    onInputClick: () -> Unit,
    onOpenPhoto: (String?) -> Unit,
    onRemoteImage: (String) -> Unit,
) {
    val c = AppTheme.colors
    val listState = rememberLazyListState()
    // These are wrapped in rememberUpdatedState so the single LaunchedEffect, keyed only on
    // listState, reads the latest list, flags and callback without restarting when they change.
    val reviewsRef = rememberUpdatedState(reviews)
    val hasMoreRef = rememberUpdatedState(hasMore)
    val loadingRef = rememberUpdatedState(isLoading)
    val loadMoreRef = rememberUpdatedState(onLoadMore)
    LaunchedEffect(listState) {
        snapshotFlow {
            val info = listState.layoutInfo
            ((info.visibleItemsInfo.lastOrNull()?.index ?: 0) >= info.totalItemsCount - 1) to info.totalItemsCount
        }.collect(ReviewListLoadMoreCollector<Unit>(reviewsRef, hasMoreRef, loadingRef, loadMoreRef))
    }
    // Local helper that turns the id sets into this review's expanded and voted flags, so the
    // parent row and the reply rows share one wiring.
    @Composable
    fun item(r: Review, isParent: Boolean) = ReviewItem(
        r, r.id in expandedKeys, r.id in votedIds, r.id in votedDownIds, isParent,
        onToggleExpand, onVoteUp, onVoteDown, onReply, onCopyText, onDelete, onOpenReplies, onOpenPhoto, onRemoteImage,
    )
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = c.primaryText) }
            Text(titleText, Modifier.weight(1f), color = c.primaryText, fontSize = 18.sp, maxLines = 1)
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), listState) {
            // With a parent, the parent is pinned first with its full text and no replies link,
            // followed by the replies caption. Without one, the total caption and the sort chips
            // are shown instead.
            if (parentReview != null) {
                item { item(parentReview, true) }
                item { SectionTitle(repliesText) }
            } else {
                item {
                    Row(Modifier.padding(end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.weight(1f)) { SectionTitle(totalText) }
                        listOf(Res.string.review_sort_hot, Res.string.review_sort_new).forEachIndexed { i, label ->
                            TextButton({ onSwitchSort(i) }) { Text(stringResource(label), color = if (sortType == i) c.accent else c.secondaryText) }
                        }
                    }
                }
            }
            // Keys are review ids, so ids must be unique across all loaded pages. Compose rejects
            // duplicate keys in a lazy list.
            items(reviews, key = { it.id }) { item(it, false) }
            // The footer is always the last item, and the end-of-list check above watches it. It
            // shows a spinner while loading, "no more" once hasMore is false, and stays empty
            // otherwise.
            item {
                Box(Modifier.fillMaxWidth().padding(16.dp), Alignment.Center) {
                    if (isLoading) CircularProgressIndicator(Modifier.size(24.dp), color = c.accent)
                    else if (!hasMore) Text(stringResource(Res.string.review_no_more), color = c.secondaryText, fontSize = 12.sp)
                }
            }
        }
        Divider(color = c.bottomBackground)
        // Only a tap target: it takes no text here and calls onInputClick to open the post sheet.
        Box(
            Modifier.fillMaxWidth().padding(12.dp).clip(RoundedCornerShape(18.dp)).background(c.bottomBackground)
                .clickable(onClick = onInputClick).padding(horizontal = 16.dp, vertical = 10.dp)
        ) { Text(inputHint, color = c.secondaryText) }
    }
}

@Composable
private fun SectionTitle(text: String) {
    // An empty caption draws nothing, so passing "" hides the header row's label without removing
    // the sort chips.
    if (text.isNotEmpty()) Text(text, Modifier.padding(16.dp, 12.dp), color = AppTheme.colors.secondaryText, fontSize = 13.sp)
}

@Composable
private fun ReviewItem(
    r: Review, expanded: Boolean, votedUp: Boolean, votedDown: Boolean, isParent: Boolean,
    onToggleExpand: (String) -> Unit, onVoteUp: (Review) -> Unit, onVoteDown: (Review) -> Unit, onReply: (Review) -> Unit,
    onCopyText: (Review) -> Unit, onDelete: (Review) -> Unit, onOpenReplies: (Review) -> Unit,
    onOpenPhoto: (String?) -> Unit, onRemoteImage: (String) -> Unit,
) {
    val c = AppTheme.colors
    Row(Modifier.fillMaxWidth().padding(16.dp, 8.dp)) {
        reviewAvatarContent(r.avatar, Modifier.size(36.dp).clickable { onOpenPhoto(r.avatar) })
        Column(Modifier.weight(1f).padding(start = 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(r.userName, Modifier.weight(1f), color = c.secondaryText, fontSize = 13.sp, maxLines = 1)
                r.postTime?.let { Text(it, color = c.secondaryText, fontSize = 11.sp) }
            }
            // Tapping the content toggles this review's id in the expanded set. Non-parent rows
            // are cut to 5 lines with an ellipsis until expanded.
            Text(
                r.content, Modifier.padding(vertical = 4.dp).clickable { onToggleExpand(r.id) }, color = c.primaryText,
                maxLines = if (expanded || isParent) Int.MAX_VALUE else 5, overflow = TextOverflow.Ellipsis,
            )
            // The image strip is only composed when there are images. A tap passes that image's
            // url on.
            if (r.images.isNotEmpty()) LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(r.images) { url -> reviewImageContent(url, Modifier.size(72.dp).clickable { onRemoteImage(url) }) }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Tint helper: accent for the direction already voted, secondary otherwise.
                val on = { v: Boolean -> if (v) c.accent else c.secondaryText }
                IconButton({ onVoteUp(r) }) { Icon(Icons.Filled.ThumbUp, null, Modifier.size(16.dp), tint = on(votedUp)) }
                // Only the up-vote count is shown. Voting down adjusts this same number.
                Text("${r.voteUpCount}", color = on(votedUp), fontSize = 12.sp)
                IconButton({ onVoteDown(r) }) { Icon(Icons.Filled.ThumbDown, null, Modifier.size(16.dp), tint = on(votedDown)) }
                // The replies link is hidden on the parent row, which is already showing its
                // replies, and when replyCount is 0.
                if (!isParent && r.replyCount > 0) {
                    TextButton({ onOpenReplies(r) }) { Text("${r.replyCount} ›", color = c.accent, fontSize = 12.sp) }
                }
                Box(Modifier.weight(1f))
                // Reply, copy and delete share one layout. Each label is paired with its callback,
                // which receives this review.
                listOf(Res.string.review_reply to onReply, Res.string.copy to onCopyText, Res.string.delete to onDelete).forEach { (label, act) ->
                    Text(stringResource(label), Modifier.clickable { act(r) }.padding(6.dp), color = c.secondaryText, fontSize = 12.sp)
                }
            }
        }
    }
    // A 62dp inset is 16dp row padding plus the 36dp avatar plus the 10dp gap, so the divider
    // starts under the text column.
    Divider(Modifier.padding(start = 62.dp), color = c.bottomBackground, thickness = 0.5.dp)
}

