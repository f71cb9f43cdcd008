package io.legado.app.ui.compose.platform

import androidx.compose.runtime.Composable

/**
 * Desktop has no mandatory-system-gesture API; always 0.
 */
@Composable
fun rememberMandatoryGestureBottomPx(): Int = 0
