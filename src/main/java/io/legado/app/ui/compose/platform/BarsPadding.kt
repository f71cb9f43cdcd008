/*
 * System-bar paddings. A desktop window has no status or navigation bar over its content, so
 * these pad by the (zero) visible bar heights.
 */
package io.legado.app.ui.compose.platform

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.platform.LocalDensity

/** False inside containers that already pad for the status bar. */
val LocalStatusBarPaddingEnabled = compositionLocalOf { true }

fun Modifier.platformStatusBarPadding(): Modifier = composed {
    val px = if (LocalStatusBarPaddingEnabled.current) rememberVisibleStatusBarHeightPx() else 0
    padding(top = with(LocalDensity.current) { px.toDp() })
}

fun Modifier.platformNavigationBarPadding(): Modifier = composed {
    padding(rememberNavigationBarPaddingValues())
}

@Composable
fun rememberNavigationBarPaddingValues(): PaddingValues =
    PaddingValues(bottom = with(LocalDensity.current) { rememberVisibleNavigationBarHeightPx().toDp() })
