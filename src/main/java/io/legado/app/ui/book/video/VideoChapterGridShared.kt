/*
 * Renders a video's chapter list as a lazy grid of single-row items, with the column count taken
 * from rememberResponsiveColumns(3). VideoChapterGrid owns the scroll state and maps each list
 * position to a VideoChapterItem. It passes that position, not the chapter's own index, back
 * through onClick and onLongClick. VideoChapterItem draws volume headers, lock, tag and word-count
 * details, and the current-chapter highlight from the BookChapter fields. Titles come from
 * displayTitles and fall back to the chapter's own title.
 */
package io.legado.app.ui.book.video

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.legado.app.data.entities.BookChapter
import io.legado.app.ui.compose.component.rememberResponsiveColumns
import io.legado.app.ui.compose.platform.rememberColor
import io.legado.app.ui.compose.platform.rememberPainter
import io.legado.app.ui.compose.theme.AppTheme

@Composable
fun VideoChapterGrid(
    chapters: List<BookChapter>,
    displayTitles: List<String>,
    durIndex: Int,
    onClick: (Int) -> Unit,
    onLongClick: ((Int) -> Unit)? = null,
    countWords: Boolean = false,
    modifier: Modifier = Modifier
) {
    val gridState = rememberLazyGridState()

    // Keyed on chapters only, so a change of durIndex alone does not scroll again. The jump
    // happens when the grid first appears and whenever a new list arrives.
    LaunchedEffect(chapters) {
        if (chapters.isNotEmpty()) {
            // durIndex is used here as a list position and clamped into range. For example,
            // durIndex 10 with 5 chapters scrolls to position 4. The guard avoids coerceIn(0, -1),
            // which throws on an empty list.
            gridState.scrollToItem(durIndex.coerceIn(0, chapters.lastIndex))
        }
    }

    LazyVerticalGrid(
        columns = rememberResponsiveColumns(3),
        state = gridState,
        modifier = modifier
    ) {
        // Each key must be unique within the list, since the lazy grid throws on duplicate keys.
        // Two chapters with the same bookUrl and index would break it.
        itemsIndexed(
            items = chapters,
            key = { _, chapter -> "${chapter.bookUrl}#${chapter.index}" }
        ) { index, chapter ->
            val displayTitle = displayTitles.getOrElse(index) { chapter.title }
            VideoChapterItem(
                title = displayTitle,
                isCurrent = chapter.index == durIndex,
                onClick = { onClick(index) },
                onLongClick = onLongClick?.let { { it(index) } },
                chapter = chapter,
                countWords = countWords
            )
        }
    }
}

@Composable
fun VideoChapterItem(
    title: String,
    isCurrent: Boolean,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    chapter: BookChapter? = null,
    countWords: Boolean = false,
    modifier: Modifier = Modifier
) {
    val colors = AppTheme.colors
    // A null chapter is treated as an ordinary, non-volume row.
    val isVolume = chapter?.isVolume ?: false

    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(if (isVolume) Modifier.background(rememberColor("btn_bg")) else Modifier)
            .combinedClickable(
                onLongClick = onLongClick,
                onClick = { if (!isVolume) onClick() }
            )
            .padding(AppTheme.DesignTokens.spacingDefault),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The lock shows only for VIP chapters that are not yet paid.
        if (chapter?.isVip == true && !chapter.isPay) {
            Icon(
                painter = rememberPainter("ic_lock_outline"),
                contentDescription = null,
                modifier = Modifier
                    .size(24.dp)
                    .padding(end = AppTheme.DesignTokens.spacingDefault),
                tint = colors.secondaryText
            )
        }

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = title,
                color = if (isCurrent) colors.accent else colors.primaryText,
                fontSize = 14.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )

            // Word count needs countWords on and a non-empty value. Volume rows never show the
            // detail line.
            val showWordCount = countWords && !chapter?.wordCount.isNullOrEmpty() && !isVolume
            val showTag = !chapter?.tag.isNullOrEmpty() && !isVolume
            if (showWordCount || showTag) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // The end padding separates the word count from a following tag.
                    if (showWordCount) {
                        Text(
                            text = chapter?.wordCount ?: "",
                            modifier = Modifier.padding(end = AppTheme.DesignTokens.spacingLg),
                            color = colors.secondaryText,
                            fontSize = 12.sp,
                            maxLines = 1
                        )
                    }
                    if (showTag) {
                        Text(
                            text = chapter?.tag ?: "",
                            color = colors.secondaryText,
                            fontSize = 12.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                }
            }
        }

        // The icon choice is checked in order: volume beats current, so a current volume row still
        // shows the expand icon.
        Icon(
            painter = rememberPainter(
                when {
                    isVolume -> "ic_expand_less"
                    isCurrent -> "ic_check"
                    else -> "ic_outline_cloud_24"
                }
            ),
            contentDescription = null,
            modifier = Modifier
                .size(24.dp)
                .padding(AppTheme.DesignTokens.spacingXs),
            tint = colors.secondaryText
        )
    }
}
