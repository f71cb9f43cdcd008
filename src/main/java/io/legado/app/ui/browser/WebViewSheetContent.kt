/*
 * Shows the web view screen inside a bottom sheet, with the theme background and excluded from
 * sheet drag handling.
 */
package io.legado.app.ui.browser

import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import io.legado.app.ui.compose.component.LocalSheetDismissRequest
import io.legado.app.ui.compose.component.sheetDragExclusion
import io.legado.app.ui.compose.platform.AppBackHandler
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.root.AppRoute

@Composable
fun WebViewSheetContent(
    spec: AppRoute.WebView,
    onBack: () -> Unit,
    fullScreen: Boolean = false,
    onToggleFullScreen: () -> Unit = {}
) {
    // When a sheet dismiss request is provided, back dismisses the sheet through it; otherwise the
    // caller's onBack is used.
    val sheetDismiss = LocalSheetDismissRequest.current
    WebViewScreen(
        route = spec,
        onNavigateUp = sheetDismiss ?: onBack,
        isFullScreen = fullScreen,
        onToggleFullScreen = onToggleFullScreen,
        onSystemBack = { AppBackHandler(onBack = it) },
        modifier = Modifier
            .background(AppTheme.colors.background)
            .sheetDragExclusion()
    )
}
