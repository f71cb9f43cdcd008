/*
 * The video player route: the screen model kept per entry, the platform's controller made once for
 * it (released on leaving, when the place reached is saved), keys (Space play/pause, ←/→ seek 10 s,
 * ↑/↓ chapters, Esc leaves full screen), and the bookmark dialog.
 */
package io.legado.app.ui.route

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BookmarkAdd
import androidx.compose.material.icons.filled.LibraryAdd
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import io.legado.app.ui.book.bookmark.BookmarkDialog
import io.legado.app.ui.book.video.VideoPlayPlatformProviders
import io.legado.app.ui.book.video.VideoPlayScreenModel
import io.legado.app.ui.book.video.VideoPlayUiEvent
import io.legado.app.ui.book.video.VideoPlayerScreenContent
import io.legado.app.ui.compose.platform.AppBackHandler
import io.legado.app.ui.compose.platform.AppShortcut
import io.legado.app.ui.compose.platform.AppShortcutHandler
import io.legado.app.ui.compose.platform.hasActiveBackLayer
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.AppRoute
import io.legado.app.ui.root.OnRouteLifecycle
import io.legado.app.ui.root.RouteEntry
import io.legado.app.ui.root.ScreenModelStore
import io.legado.app.ui.root.asBook

/**
 * Only these five keys reach the shortcut handler below; the handler's else branch relies on that.
 */
private val videoKeys = listOf(Key.Spacebar, Key.DirectionLeft, Key.DirectionRight, Key.DirectionUp, Key.DirectionDown).map { AppShortcut(it) }

/**
 * Keeps one screen model per entry and one platform controller per model, and stores the
 * controller on the model. Leaving the composition saves the position and releases the controller,
 * and going to the background pauses and saves progress. The keys and full-screen back handling
 * act only while this entry is usable.
 */
@Composable
fun VideoPlayRoute(entry: RouteEntry, navigator: AppNavigator, screenModelStore: ScreenModelStore) {
    val route = entry.route as AppRoute.VideoPlay
    val book = remember(route) { route.book.asBook() }
    // The model comes from the store by entry, so it outlives this composable while the entry
    // stays in the back stack.
    val model = screenModelStore.getOrCreateTyped(entry) { VideoPlayScreenModel() }
    // Without a provider the function draws the message and returns at once, so no controller,
    // effects or handlers are set up.
    val provider = VideoPlayPlatformProviders.getOrNull() ?: return Box(Modifier.fillMaxSize(), Alignment.Center) {
        Text("Video platform is unavailable", color = AppTheme.colors.primaryText)
    }
    // Made once per model; assigning it to model.controller lets the model drive playback, and
    // onPlaybackEnded is the end-of-playback callback.
    val controller = remember(model) { provider.createController(model, model::onPlaybackEnded).also { model.controller = it } }
    // Order on dispose: the position is read first, then the controller is released, the model is
    // detached with that position, and full screen is turned off on the platform if the model
    // still has it on.
    DisposableEffect(controller) {
        onDispose {
            val pos = controller.positionMs
            controller.release()
            model.detach(pos)
            if (model.state.value.isFullScreen) provider.applyFullscreen(false)
        }
    }
    // Dispatches once per book value; a different book dispatches again.
    LaunchedEffect(book) { model.dispatch(VideoPlayUiEvent.ShowBook(book, null, null)) }
    // The identity check skips pausing and saving if the model now holds a different controller.
    OnRouteLifecycle(onBackground = { if (model.controller === controller) { controller.pause(); model.saveProgress() } })
    val state by model.state.collectAsState()
    val backStack by navigator.backStack.collectAsState()
    // Shortcuts fire only while this entry is on top of the back stack and no back layer is
    // active.
    AppShortcutHandler(videoKeys, enabled = { backStack.lastOrNull()?.id == entry.id && !hasActiveBackLayer() }) {
        when (it.key) {
            Key.Spacebar -> model.onPlayPause()
            Key.DirectionLeft -> model.onSeekBack()
            Key.DirectionRight -> model.onSeekForward()
            Key.DirectionUp -> model.onPrevChapter()
            else -> model.onNextChapter()
        }
    }
    // Enabled only in full screen; back then clears the model's flag and the platform's full
    // screen instead of leaving the route.
    AppBackHandler(state.isFullScreen) {
        model.setFullScreen(false)
        provider.applyFullscreen(false)
    }
    VideoPlayerScreenContent(state, model, controller, provider, { navigator.pop() }) {
        // The shelf button shows only for a book not on the shelf and not marked direct.
        if (!state.inShelf && !state.isDirect) IconButton(model::addToShelf) { Icon(Icons.Filled.LibraryAdd, "Add to bookshelf", tint = AppTheme.colors.primaryText) }
        IconButton(model::buildBookmark) { Icon(Icons.Filled.BookmarkAdd, "Bookmark", tint = AppTheme.colors.primaryText) }
        IconButton(model::refresh, content = ComposableSingletonsVideoPlayRouteKt.refreshIcon)
    }
    // The dialog shows while the model holds a pending bookmark; confirm saves the edited
    // bookmark, and dismiss passes null to the same method.
    state.pendingBookmark?.let { bm ->
        BookmarkDialog(bm, onConfirm = { model.saveBookmark(it) }, onDismiss = { model.saveBookmark(null) })
    }
}
