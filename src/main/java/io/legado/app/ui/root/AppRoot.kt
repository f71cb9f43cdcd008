/*
 * The program's root: theme (re-keyed on recreate), launch requests, the back stack drawn with its
 * push/pop slide, overlays above it, then toasts; a welcome image covers it all at start when set.
 */
package io.legado.app.ui.root

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import io.legado.app.help.config.PreferenceProviders
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.help.toast.ToastHost
import io.legado.app.help.toast.Toasters
import io.legado.app.ui.association.LegadoDeepLinkHandler
import io.legado.app.ui.compose.platform.LocalEventBusProvider
import io.legado.app.ui.compose.platform.SharedThemeStoreProvider
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.compose.theme.LocalAppTextMenuState
import io.legado.app.ui.compose.theme.LocalEInk
import io.legado.app.ui.compose.theme.AppTextMenuState
import io.legado.app.ui.compose.theme.ProvidePlatformTextMenu
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * The store, saveable state holder, photo state, text menu state and focus requester are
 * remembered outside key(themeTick), so a theme rebuild keeps them and only the themed tree below
 * is composed anew.
 */
@Composable
fun AppRoot(navigator: AppNavigator) {
    // Looked up once and kept for the life of this composition.
    val capabilities = remember { PlatformCapabilityProviders.get() }
    val eventBus = LocalEventBusProvider.current
    val themeTick = remember { mutableIntStateOf(0) }
    // Restarts only if the event bus instance changes; themeTick is handed over so the effect can
    // bump it.
    LaunchedEffect(eventBus) { themeRecreateEffect(eventBus, themeTick) }
    val store = remember { ScreenModelStore() }
    // Keyed on the store, so the effect's dispose result built from it runs when AppRoot leaves
    // the composition.
    DisposableEffect(store) { ScreenModelDisposeResult(store) }
    // RouteStack files each entry's saveable state in this holder under the entry's id value.
    val saveableStateHolder = rememberSaveableStateHolder()
    val photoShared = remember { PhotoSharedState() }
    val textMenu = remember { AppTextMenuState() }
    val rootFocus = remember { FocusRequester() }
    // Keyed on the navigator, so launch requests are collected by a single coroutine per navigator
    // instance.
    LaunchedEffect(navigator) { collectLaunchRequests(navigator, capabilities) }
    LaunchedEffect(rootFocus) { rootFocusEffect(rootFocus) }
    // Runs once; the inner launch lets watchPolicyChanges run beside watchReadConfigChanges, and
    // both are cancelled together when AppRoot leaves the composition.
    LaunchedEffect(Unit) {
        // Reader events that touch the window's policy reapply it; the desktop window keeps its bars.
        val applyPolicy = { runCatching { PlatformServiceProviders.get().window.setSystemBars(SystemBarsPolicy.Default) } }
        launch { watchPolicyChanges(applyPolicy) }
        watchReadConfigChanges(applyPolicy)
    }
    // A new themeTick value throws away everything composed inside this block and builds it again.
    key(themeTick.intValue) {
        AppTheme {
            CompositionLocalProvider(
                LocalPlatformCapabilities provides capabilities,
                LocalAppTextMenuState provides textMenu,
            ) {
                ProvidePlatformTextMenu(textMenu) {
                    // The Box draws its children in order, so overlays cover the routes and toasts
                    // cover both; the focus requester comes before focusable so rootFocusEffect
                    // can focus this box.
                    Box(Modifier.fillMaxSize().focusRequester(rootFocus).focusable()) {
                        RouteStack(navigator, store, saveableStateHolder)
                        OverlayHost(navigator, photoShared)
                        ToastHost(Modifier.align(Alignment.BottomCenter))
                    }
                }
            }
        }
    }
    // Placed after the themed block, so it draws over everything and is not restarted by a theme
    // rebuild.
    WelcomeImage()
}

@Composable
private fun RouteStack(navigator: AppNavigator, store: ScreenModelStore, holder: SaveableStateHolder) {
    val transition = remember { RouteTransitionState() }
    val eInk = LocalEInk.current
    // On e-ink the sampler is built with both arguments zero instead of its defaults, and it is
    // rebuilt whenever the e-ink flag changes.
    val sampler = remember(eInk) { if (eInk) RouteTransitionSampler(0, 0) else RouteTransitionSampler() }
    val spec = remember { RouteTransitionSpec() }
    // The State object itself goes to the transition effect, so the effect can read later
    // back-stack values.
    val entries = navigator.backStack.collectAsState()
    // Starts with the ids present at first composition; LinkedHashSet keeps them in back-stack
    // order.
    val retained = remember { mutableStateOf<Set<RouteEntryId>>(entries.value.mapTo(LinkedHashSet()) { it.id }) }
    // Each new back-stack list cancels the running transition effect and starts another one.
    LaunchedEffect(entries.value) { routeTransitionEffect(store, transition, sampler, spec, entries, retained, holder) }
    val segment = transition.segment
    // Reading progress here recomposes RouteStack every time the transition progress changes.
    val progress = transition.progress.value
    // During a push the new entry slides in over the old; during a pop the old slides out.
    val layers = when {
        // With no transition only the top entry is drawn, unshifted; an empty back stack draws
        // nothing.
        segment == null -> listOfNotNull(entries.value.lastOrNull()?.let { it to 0f })
        // List order is draw order, so the moving entry is drawn last and on top: on a push,
        // progress 0.25 puts the new entry 0.75 of the width to the right; on a pop, the leaving
        // entry is shifted right by progress itself.
        segment.forward -> listOfNotNull(segment.from?.let { it to 0f }, segment.to to 1f - progress)
        else -> listOfNotNull(segment.to to 0f, segment.from?.let { it to progress })
    }
    Box(Modifier.fillMaxSize()) {
        layers.forEach { (entry, offset) ->
            key(entry.id) {
                // graphicsLayer shifts only the drawing, not the layout, by offset times the
                // layer's width.
                Box(Modifier.fillMaxSize().graphicsLayer { translationX = offset * size.width }) {
                    // Keyed by entry id, so an entry's saveable state is kept in the holder while
                    // it is not drawn and comes back when it is drawn again.
                    holder.SaveableStateProvider(entry.id.value) {
                        // Lets anything inside the route read the entry it belongs to.
                        CompositionLocalProvider(LocalRouteEntry provides entry) { RouteBody(entry, navigator, store) }
                    }
                }
            }
        }
    }
}

/** Draws one back-stack entry on the theme's screen background. */
@Composable
private fun RouteBody(entry: RouteEntry, navigator: AppNavigator, store: ScreenModelStore) {
    // The opaque background keeps the entry underneath from showing through a sliding entry.
    Box(Modifier.fillMaxSize().background(MaterialTheme.colors.background)) {
        RouteContent(entry, navigator, store)
    }
}

/** One line per overlay kind whose content is in the build; other kinds say so and close. */
@Composable
private fun OverlayHost(navigator: AppNavigator, photoShared: PhotoSharedState) {
    val overlays by navigator.overlays.collectAsState()
    // Composed with each OverlayHost, whether or not any overlay is showing.
    io.legado.app.ui.association.DeepLinkImportHost()
    io.legado.app.ui.book.source.SourceUiEventBridgeHost()
    // Later overlays are drawn over earlier ones; key(overlay.key) ties each overlay's composed
    // state to its own key, so two overlays of the same kind stay apart.
    overlays.forEach { overlay ->
        key(overlay.key) {
            when (overlay.kind) {
                "photo" -> PhotoOverlayContent(overlay, navigator, photoShared)
                "group_select" -> io.legado.app.ui.book.group.GroupSelectOverlay(overlay, navigator)
                "change_cover" -> io.legado.app.ui.book.changecover.ChangeCoverOverlayContent(overlay, navigator)
                "bookshelfLayout" -> io.legado.app.ui.bookshelf.BookshelfLayoutOverlay(overlay, navigator)
                "bottomNavConfig" -> io.legado.app.ui.main.BottomNavConfigOverlay(overlay, navigator)
                "bookVariable" -> io.legado.app.ui.book.source.BookVariableOverlayContent(overlay, navigator)
                "themeList" -> io.legado.app.ui.config.ThemeListOverlayContent(overlay, navigator)
                "customizeTheme" -> io.legado.app.ui.config.CustomizeThemeOverlayContent(overlay, navigator)
                "defaultCoverGallery" -> io.legado.app.ui.config.DefaultCoverGalleryOverlayContent(overlay, navigator)
                "update" -> io.legado.app.ui.about.UpdateDialogOverlayContent(overlay, navigator)
                "txtTocRuleEdit" -> TxtTocRuleEditOverlayContent(overlay, navigator)
                "dictRuleEdit" -> DictRuleEditOverlayContent(overlay, navigator)
                "sourceFilterRuleEdit" -> SourceFilterRuleEditOverlayContent(overlay, navigator)
                "keyboardAssistsConfig" -> io.legado.app.ui.widget.keyboard.KeyboardAssistsConfigOverlayContent(overlay, navigator)
                "sourceLogin" -> io.legado.app.ui.book.source.SourceLoginOverlayContent(overlay, navigator)
                "sourceVariable" -> io.legado.app.ui.book.source.SourceVariableOverlayContent(overlay, navigator)
                "openUrlConfirm" -> io.legado.app.ui.association.OpenUrlConfirmOverlayContent(overlay, navigator)
                else -> LaunchedEffect(overlay.key) {
                    // The effect is keyed on the overlay's key, so this toast is shown once per
                    // unknown overlay.
                    Toasters.get().toast("\"${overlay.kind}\" is not in this build yet")
                    // Dismissing right after the toast keeps an unknown overlay from staying in
                    // the list.
                    navigator.dismissOverlay(overlay.key)
                }
            }
        }
    }
}

/** The welcome image set in WelcomeConfig, shown for its show time over the starting program. */
@Composable
private fun WelcomeImage() {
    var image by remember { mutableStateOf<ImageBitmap?>(null) }
    var done by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // Without preferences the effect returns before done is set, but image is still null, so
        // nothing is drawn.
        val prefs = PreferenceProviders.getOrNull() ?: return@LaunchedEffect
        // If the night check fails, the day image is used.
        val night = runCatching { SharedThemeStoreProvider().isNight() }.getOrDefault(false)
        // In night mode the dark image path wins when set; otherwise the regular path is used.
        val path = (if (night) prefs.getStringOrNull("welcomeImagePathDark") else null)
            ?: prefs.getStringOrNull("welcomeImagePath")
        // The file is read and decoded on the IO dispatcher; a missing file or a failed decode
        // leaves image null.
        image = path?.let { p -> withContext(ioDispatcher) { runCatching { decodeImageBitmap(File(p).readBytes()) }.getOrNull() } }
        // The show time is in milliseconds, 600 when unset; without an image there is no wait.
        if (image != null) delay(prefs.getInt("welcomeShowTime", 600).toLong())
        done = true
    }
    // Copied to a local so it can be smart-cast, since image is a delegated property.
    val img = image
    // The image covers the screen only until done turns true.
    if (!done && img != null) {
        Image(img, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    }
}
