/*
 * Returns zero for both bar heights, so no inset padding is applied.
 */
package io.legado.app.ui.compose.platform

import androidx.compose.runtime.Composable

@Composable
fun rememberVisibleStatusBarHeightPx(): Int = 0

@Composable
fun rememberVisibleNavigationBarHeightPx(): Int = 0
