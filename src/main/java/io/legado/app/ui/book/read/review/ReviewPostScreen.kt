/*
 * The review editor in the post sheet (text field and send button), its state and events, and the
 * avatar and photo images of the review list.
 */
package io.legado.app.ui.book.read.review

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import io.legado.app.help.image.ImageBitmapLoader
import io.legado.app.ui.compose.theme.AppTheme

/**
 * content is the field's text and hint its placeholder.
 */
data class ReviewPostUiState(val content: String = "", val hint: String = "")

sealed interface ReviewPostUiEvent {
    data class ContentChange(val content: String) : ReviewPostUiEvent
    data class ShowHint(val hint: String) : ReviewPostUiEvent
}

/**
 * Stateless: typing goes out through onContentChange, and the text shown only changes when a new
 * state with that content arrives.
 */
@Composable
fun ReviewPostScreen(state: ReviewPostUiState, actions: ReviewPostUiActions) {
    val c = AppTheme.colors
    val focus = remember { FocusRequester() }
    // Keyed on Unit, so focus is asked for once when the editor first appears, not on each
    // recomposition.
    LaunchedEffect(Unit) { focus.requestFocus() }
    Row(Modifier.fillMaxWidth().padding(AppTheme.DesignTokens.spacingDefault), verticalAlignment = Alignment.CenterVertically) {
        // The field takes the row's width left over by the button, and grows from 56 to 200 dp as
        // lines are added.
        TextField(
            state.content, actions::onContentChange, Modifier.weight(1f).heightIn(min = 56.dp, max = 200.dp).focusRequester(focus),
            placeholder = { Text(state.hint, color = c.secondaryText) },
            colors = TextFieldDefaults.textFieldColors(textColor = c.primaryText, backgroundColor = c.bottomBackground, cursorColor = c.accent),
        )
        // Sending needs at least one non-blank character, and the icon's tint follows the same
        // test.
        IconButton(actions::onSubmit, enabled = state.content.isNotBlank()) {
            Icon(Icons.AutoMirrored.Filled.Send, null, tint = if (state.content.isNotBlank()) c.accent else c.secondaryText)
        }
    }
}

/**
 * Starts as null and reloads whenever url changes; a null or blank url stays null, so nothing is
 * drawn.
 */
@Composable
private fun rememberBitmap(url: String?): ImageBitmap? =
    produceState<ImageBitmap?>(null, url) { value = url?.takeIf { it.isNotBlank() }?.let { ImageBitmapLoader().loadBitmap(it, null, null) } }.value

@Composable
fun SharedReviewAvatar(url: String?, modifier: Modifier) {
    val bitmap = rememberBitmap(url)
    // The clipped circle and its background show as a placeholder until the bitmap arrives, and
    // then Crop fills the circle with it.
    Box(modifier.clip(CircleShape).background(AppTheme.colors.bottomBackground)) {
        bitmap?.let { Image(it, null, Modifier.matchParentSize(), contentScale = ContentScale.Crop) }
    }
}

@Composable
fun SharedReviewImage(url: String, modifier: Modifier) {
    val bitmap = rememberBitmap(url)
    // Same as the avatar but not clipped, so the photo fills its box with square corners.
    Box(modifier.background(AppTheme.colors.bottomBackground)) {
        bitmap?.let { Image(it, null, Modifier.matchParentSize(), contentScale = ContentScale.Crop) }
    }
}
