/*
 * Shows a web view screen for one back-stack entry and wires up its navigation and full-screen
 * mode. The composable watches the navigator's back stack to decide whether this entry is on top,
 * and keeps a remembered full-screen flag.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import io.legado.app.ui.browser.WebViewScreen
import io.legado.app.ui.compose.platform.AppBackHandler
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.AppRoute
import io.legado.app.ui.root.PlatformServiceProviders
import io.legado.app.ui.root.RouteEntry
import io.legado.app.ui.root.ScreenModelStore

@Composable
fun WebViewRoute(
  entry: RouteEntry,
  navigator: AppNavigator,
  screenModelStore: ScreenModelStore,
) {
  // The entry must carry an AppRoute.WebView. Any other route makes this cast throw.
  val route = entry.route as AppRoute.WebView
  val backStack by navigator.backStack.collectAsState()
  // System back is handled only while this entry's id matches the last back-stack entry. An empty
  // stack yields null, so the result is false.
  val isTopEntry = backStack.lastOrNull()?.id == entry.id
  var isFullScreen by remember { mutableStateOf(false) }
  val toggleFullScreen = {
      isFullScreen = !isFullScreen
      PlatformServiceProviders.get().window.setFullscreen(isFullScreen)
  }
  // Leaving the page gives the window back its normal placement.
  DisposableEffect(Unit) { onDispose { if (isFullScreen) PlatformServiceProviders.get().window.setFullscreen(false) } }

  WebViewScreen(
      route = route,
      onNavigateUp = { navigator.pop() },
      isFullScreen = isFullScreen,
      onToggleFullScreen = toggleFullScreen,
      // Back (Esc) leaves full screen first.
      onSystemBack = { onScreenBack -> AppBackHandler(isTopEntry) { if (isFullScreen) toggleFullScreen() else onScreenBack() } },
  )
}
