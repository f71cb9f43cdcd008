/*
 * Shows a bottom-sheet dialog for writing a review or a reply, backed by a ReviewPostScreenModel
 * that is created once and remembered. A hint built from the optional reply preview is pushed into
 * the model, and text edits reach the model through dispatch. Submitting passes the trimmed text
 * to onPosted and then closes the sheet. Every close goes through one guarded finish lambda, which
 * hides the keyboard, clears focus and requests dismissal. A helper also calls that lambda when
 * the keyboard hides after having been shown.
 */
package io.legado.app.ui.route

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import io.legado.app.ui.book.read.review.ReviewPostScreen
import io.legado.app.ui.book.read.review.ReviewPostScreenModel
import io.legado.app.ui.book.read.review.ReviewPostUiActions
import io.legado.app.ui.book.read.review.ReviewPostUiEvent
import io.legado.app.ui.compose.component.AppBottomSheetDialog
import io.legado.app.ui.compose.component.LocalSheetDismissRequest
import io.legado.app.ui.compose.component.AppDialogSizes
import io.legado.app.ui.compose.platform.bottomSheetBottomInsets
import io.legado.app.ui.compose.platform.rememberImeVisible
import io.legado.app.ui.compose.theme.AppTheme
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.review_post_hint
import legado.ui.generated.resources.reply_review_to

@Composable
fun ReviewPostDialogHost(
    replyPreview: String?,
    onPosted: (String) -> Unit,
    onDismiss: () -> Unit
) {
    val screenModel = remember { ReviewPostScreenModel() }
    val uiState by screenModel.state.collectAsState()

    val hint = if (replyPreview.isNullOrBlank()) {
        stringResource(Res.string.review_post_hint)
    } else {
        // The preview is capped at 15 characters: a 20-character reply shows its first 15 plus an
        // ellipsis, and a 15-character reply shows unchanged.
        val preview = replyPreview.take(15)
        stringResource(
            Res.string.reply_review_to,
            if (replyPreview.length > 15) "$preview…" else preview
        )
    }

    // Keyed on hint, so the model gets a new ShowHint only when the hint text changes, not on
    // every recomposition.
    LaunchedEffect(hint) {
        screenModel.dispatch(ReviewPostUiEvent.ShowHint(hint))
    }

    // Holds keyboard and focus cleanup that the sheet content registers, since the keyboard
    // controller and focus manager are only read inside that content. It is null while the content
    // is not composed, and then handleDismiss just calls onDismiss.
    val cancelCleanup = remember { mutableStateOf<(() -> Unit)?>(null) }
    val handleDismiss = remember(onDismiss) {
        {
            cancelCleanup.value?.invoke()
            onDismiss()
        }
    }

    AppBottomSheetDialog(
        onDismissRequest = handleDismiss,
        properties = AppDialogSizes.properties(usePlatformDefaultWidth = false)
    ) {
        AppTheme {
        val keyboard = LocalSoftwareKeyboardController.current
        val focusManager = LocalFocusManager.current
        // Falls back to onDismiss when no sheet dismiss request is provided.
        val dialogDismiss = LocalSheetDismissRequest.current ?: onDismiss

        DisposableEffect(Unit) {
            cancelCleanup.value = {
                keyboard?.hide()
                focusManager.clearFocus()
            }
            onDispose {
                cancelCleanup.value = null
            }
        }

        // Makes finish run its body at most once, so submitting and the keyboard hiding right
        // after cannot dismiss the sheet twice.
        var dismissed by remember { mutableStateOf(false) }
        val finish = remember(keyboard, focusManager, dialogDismiss) {
            {
                if (!dismissed) {
                    dismissed = true
                    keyboard?.hide()
                    focusManager.clearFocus()
                    dialogDismiss()
                }
            }
        }

        ReviewPostSheetDismiss(
            dismissed = dismissed,
            onImeHidden = finish
        )

        val actions = object : ReviewPostUiActions {
            override fun onContentChange(content: String) {
                screenModel.dispatch(ReviewPostUiEvent.ContentChange(content))
            }

            override fun onSubmit() {
                // Reads uiState when submit runs, so it gets the latest content. Text that is
                // blank after trimming is ignored and the sheet stays open.
                val text = uiState.content.trim()
                if (text.isBlank()) return
                onPosted(text)
                finish()
            }
        }

        val topRadius = 20.dp
        val sheetShape = RoundedCornerShape(topStart = topRadius, topEnd = topRadius)
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .windowInsetsPadding(bottomSheetBottomInsets()),
            shape = sheetShape,
            color = AppTheme.colors.background
        ) {
            ReviewPostScreen(
                state = uiState,
                actions = actions
            )
        }
        }
    }
}

/** Closes the sheet once the keyboard is hidden after having been shown. */
@Composable
private fun ReviewPostSheetDismiss(
    dismissed: Boolean,
    onImeHidden: () -> Unit
) {
    val imeVisible = rememberImeVisible()
    var imeWasVisible by remember { mutableStateOf(false) }
    // imeWasVisible keeps the sheet open until the keyboard has appeared at least once. After
    // that, the keyboard hiding closes the sheet unless finish has already run.
    LaunchedEffect(imeVisible, dismissed) {
        when {
            imeVisible -> imeWasVisible = true
            imeWasVisible && !dismissed -> onImeHidden()
        }
    }
}
