/*
 * Shows a paged list of reviews, either the top-level reviews for one paragraph of a book or the
 * replies under one parent review, driven by the state flows of a ReviewViewModelShared.
 * ReviewListContent owns the view model plus the local state for the post, delete and replies
 * dialogs. ReviewListDialogHost wraps that content in a full-height bottom sheet. The overlay
 * entry point decodes a JSON payload into the host's arguments. Opening a review's replies nests
 * another list with that review as parent, and posting goes through submitPost, which clears the
 * pending reply target before calling the view model.
 */
package io.legado.app.ui.route

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.data.entities.Review
import io.legado.app.ui.book.read.ReviewListDialog
import io.legado.app.ui.book.read.ReviewViewModelShared
import io.legado.app.ui.book.read.SharedUiReviewPlatform
import io.legado.app.ui.compose.component.AlertButton
import io.legado.app.ui.compose.component.AppAlertDialog
import io.legado.app.ui.compose.component.AppBottomSheetDialog
import io.legado.app.ui.compose.component.AppDialogSizes
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.AppNavigatorProviders
import io.legado.app.ui.root.AppOverlay
import io.legado.app.ui.root.PlatformCapabilityProviders
import io.legado.app.utils.KS_JSON
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.confirm_delete_review
import legado.ui.generated.resources.delete
import legado.ui.generated.resources.no
import legado.ui.generated.resources.reply_review
import legado.ui.generated.resources.review
import legado.ui.generated.resources.review_list_section_title
import legado.ui.generated.resources.review_post_hint
import legado.ui.generated.resources.review_replies_detail_title
import legado.ui.generated.resources.review_replies_section_title
import legado.ui.generated.resources.yes
import org.jetbrains.compose.resources.stringResource

/**
 * A null parentReview gives the paragraph's review list, while a non-null one lists that review's
 * replies; wrapRepliesInSheet chooses whether a nested reply list gets its own bottom sheet or is
 * composed inline.
 */
@Composable
fun ReviewListContent(
    book: Book,
    chapter: BookChapter?,
    paragraphIndex: Int,
    parentReview: Review? = null,
    onDismiss: () -> Unit,
    wrapRepliesInSheet: Boolean = false
) {
    // The scope is tied to this composition, so coroutines the view model starts in it are
    // cancelled when the content leaves the composition.
    val scope = rememberCoroutineScope()
    // Only the book URL, paragraph index and parent id are keys, so any other argument change,
    // such as a different chapter alone, keeps the existing view model and the values it was set
    // up with.
    val viewModel = remember(book.bookUrl, paragraphIndex, parentReview?.id) {
        // All setters run before the first load, which happens later in the LaunchedEffect, so
        // that load already sees the book, chapter, paragraph and reply target.
        ReviewViewModelShared(scope, SharedUiReviewPlatform).apply {
            setBook(book)
            setChapter(chapter)
            setParagraphIndex(paragraphIndex)
            setReplyReviewId(parentReview?.id)
            setParentReview(parentReview)
        }
    }

    // Each flow is collected as Compose state, so any change in the view model recomposes the
    // list.
    val reviews by viewModel.reviews.collectAsState()
    val isLoading by viewModel.loading.collectAsState()
    val hasMore by viewModel.hasMore.collectAsState()
    val sortType by viewModel.sortState.collectAsState()
    val votedIds by viewModel.votedIds.collectAsState()
    val votedDownIds by viewModel.votedDownIds.collectAsState()
    val expandedKeys by viewModel.expandedKeys.collectAsState()
    val totalCount by viewModel.totalCount.collectAsState()

    // With a parent the replies title wins whatever the index; for example paragraphIndex 3
    // without a parent gives the review label followed by "  #3", while 0 or a negative index
    // gives the plain label.
    val titleText = when {
        parentReview != null -> stringResource(Res.string.review_replies_detail_title)
        paragraphIndex > 0 -> stringResource(Res.string.review) + "  #$paragraphIndex"
        else -> stringResource(Res.string.review)
    }
    val inputHint = stringResource(
        if (parentReview != null) Res.string.reply_review else Res.string.review_post_hint
    )
    // A null or blank count gives an empty string; otherwise the count is inserted into the
    // section title.
    val totalText = totalCount
        ?.takeIf { it.isNotBlank() }
        ?.let { stringResource(Res.string.review_list_section_title, it) }
        .orEmpty()
    // Without a parent review this is an empty string.
    val repliesText = parentReview?.let {
        stringResource(Res.string.review_replies_section_title, it.replyCount)
    }.orEmpty()

    // Keyed on the view model, so it runs once per instance: the parent's vote state is seeded
    // first, then the first page loads.
    LaunchedEffect(viewModel) {
        parentReview?.let(viewModel::seedVote)
        viewModel.load()
    }

    // These are remembered without keys, so they outlive a view model swap caused by a key change.
    val showPostDialog = remember { mutableStateOf(false) }
    val postReplyPreview = remember { mutableStateOf<String?>(null) }
    val replyToReview = remember { mutableStateOf<Review?>(null) }
    val pendingDelete = remember { mutableStateOf<Review?>(null) }
    val repliesTarget = remember { mutableStateOf<Review?>(null) }

    Box(modifier = Modifier.fillMaxSize().background(AppTheme.colors.background)) {
        // Each callback either forwards to the view model or sets one of the local states above,
        // which opens the matching dialog below.
        ReviewListDialog(
            titleText = titleText,
            parentReview = parentReview,
            totalText = totalText,
            repliesText = repliesText,
            inputHint = inputHint,
            reviews = reviews,
            sortType = sortType,
            isLoading = isLoading,
            hasMore = hasMore,
            expandedKeys = expandedKeys,
            votedIds = votedIds,
            votedDownIds = votedDownIds,
            onBack = onDismiss,
            onLoadMore = { viewModel.loadMore() },
            onSwitchSort = {
                viewModel.changeSort(it)
            },
            onReply = { review ->
                replyToReview.value = review
                postReplyPreview.value = review.content
                showPostDialog.value = true
            },
            onCopyText = { review -> PlatformCapabilityProviders.get().copyToClipboard(review.content) },
            onToggleExpand = { key -> viewModel.toggleExpand(key) },
            onVoteUp = { review -> viewModel.voteUp(review) },
            onVoteDown = { review -> viewModel.voteDown(review) },
            onDelete = { pendingDelete.value = it },
            onOpenReplies = { review ->
                if (!review.id.isNullOrBlank()) {
                    // Only reviews with a non-blank id can open a reply list, because that id
                    // becomes the reply target of the nested view model.
                    repliesTarget.value = review
                }
            },
            onInputClick = {
                replyToReview.value = parentReview
                postReplyPreview.value = parentReview?.content
                showPostDialog.value = true
            },
            onOpenPhoto = { url ->
                if (!url.isNullOrBlank()) {
                    // Null or blank photo URLs are ignored rather than opening an empty photo
                    // overlay.
                    AppNavigatorProviders.get().showOverlay(AppOverlay.Dialog("photo", url))
                }
            },
            onRemoteImage = { url ->
                AppNavigatorProviders.get().showOverlay(AppOverlay.Dialog("photo", url))
            },
        )

        // The post dialog shows the content of the review being replied to as its preview;
        // onDismiss is the only place in this code that hides it again.
        if (showPostDialog.value) {
            ReviewPostDialogHost(
                replyPreview = postReplyPreview.value,
                onPosted = { content ->
                    if (content.isNotBlank()) {
                        // Blank text never reaches the view model.
                        submitPost(viewModel, replyToReview, content)
                    }
                },
                onDismiss = {
                    showPostDialog.value = false
                },
            )
        }
    }

    // The nested list is composed after the Box, on top of this list. The sheet host always passes
    // true again, so every deeper level also gets a sheet, while the inline branch passes false.
    // Dismissing it clears the target and returns to this list.
    repliesTarget.value?.let { review ->
        if (wrapRepliesInSheet) {
            ReviewListDialogHost(
                book = book,
                chapter = chapter,
                paragraphIndex = paragraphIndex,
                parentReview = review,
                onDismiss = { repliesTarget.value = null },
            )
        } else {
            ReviewListContent(
                book = book,
                chapter = chapter,
                paragraphIndex = paragraphIndex,
                parentReview = review,
                onDismiss = { repliesTarget.value = null },
                wrapRepliesInSheet = false,
            )
        }
    }

    // The confirm dialog stays up while pendingDelete holds a review; its dismiss request clears
    // it, and the confirm button passes the captured review to the view model.
    pendingDelete.value?.let { target ->
        val deleteTitle = stringResource(Res.string.delete)
        val deleteConfirm = stringResource(Res.string.confirm_delete_review)
        val yesLabel = stringResource(Res.string.yes)
        val noLabel = stringResource(Res.string.no)
        AppAlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            title = deleteTitle,
            text = deleteConfirm,
            confirmButton = AlertButton(
                text = yesLabel,
                onClick = { viewModel.delete(target) {}},
            ),
            dismissButton = AlertButton(text = noLabel, onClick = {}),
        )
    }
}

/**
 * Same arguments as ReviewListContent, but shown as a modal bottom sheet, with replies also
 * opening as sheets.
 */
@Composable
fun ReviewListDialogHost(
    book: Book,
    chapter: BookChapter?,
    paragraphIndex: Int,
    parentReview: Review? = null,
    onDismiss: () -> Unit
) {
    // The sheet uses the shared dialog properties and full height, so the list fills the screen
    // height.
    AppBottomSheetDialog(
        onDismissRequest = onDismiss,
        properties = AppDialogSizes.properties(),
        sheetHeight = AppDialogSizes.fullHeight(),
    ) {
        AppTheme {
            // Only the top corners are rounded, by 20dp, matching a sheet that rises from the
            // bottom edge.
            Surface(
                modifier = Modifier.fillMaxSize()
                    .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)),
                color = AppTheme.colors.background,
            ) {
                ReviewListContent(
                    book = book,
                    chapter = chapter,
                    paragraphIndex = paragraphIndex,
                    parentReview = parentReview,
                    onDismiss = onDismiss,
                    wrapRepliesInSheet = true
                )
            }
        }
    }
}

/**
 * Packs the host's arguments into one JSON string with the shared KS_JSON instance;
 * decodeReviewListDialogPayload reverses it.
 */
fun encodeReviewListDialogPayload(
    book: Book,
    chapter: BookChapter?,
    paragraphIndex: Int,
    parentReview: Review?,
): String = KS_JSON.encodeToString(
    ReviewListDialogPayload.serializer(),
    ReviewListDialogPayload(book, chapter, paragraphIndex, parentReview),
)

/**
 * A null input returns null straight out of the function, and any decoding failure is caught and
 * also turned into null.
 */
fun decodeReviewListDialogPayload(json: String?): ReviewListDialogPayload? =
    runCatching { KS_JSON.decodeFromString(ReviewListDialogPayload.serializer(), json ?: return null) }.getOrNull()

@Composable
fun ReviewListOverlayDialogContent(overlay: AppOverlay.Dialog, navigator: AppNavigator) {
    // Gets its arguments from the overlay's payload string instead of from parameters.
    val payload = decodeReviewListDialogPayload(overlay.payload)
    if (payload == null) {
        // An undecodable payload closes the overlay from an effect rather than during composition,
        // and nothing is drawn meanwhile.
        LaunchedEffect(Unit) { navigator.dismissOverlay(overlay.key) }
        return
    }
    ReviewListDialogHost(
        book = payload.book,
        chapter = payload.chapter,
        paragraphIndex = payload.paragraphIndex,
        parentReview = payload.parentReview,
        onDismiss = { navigator.dismissOverlay(overlay.key) },
    )
}

// Sends the text as a reply to the pending target (if any) and bumps that target's reply count in the callback.
private fun submitPost(
    viewModel: ReviewViewModelShared,
    replyToReview: MutableState<Review?>,
    content: String
) {
    // The target is read and cleared before the request, so the next post starts with no target.
    // The callback still holds the captured review, so its count is bumped on that same object
    // even after the state is null.
    val replyTarget = replyToReview.value
    replyToReview.value = null
    viewModel.reply(content, replyTarget?.id) {
        if (replyTarget != null) {
            replyTarget.replyCount += 1
        }
    }
}
