/*
 * The desktop audio player screen: cover and lyrics, chapter and source, a seek bar with times,
 * previous / play-pause / next, speed and sleep-timer menus, and the table of contents or reviews
 * in a side panel on wide windows.
 */
package io.legado.app.ui.book.audio

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Slider
import androidx.compose.material.SliderDefaults
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Comment
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.legado.app.help.image.BookImageLoaders
import io.legado.app.ui.compose.component.AppDropdownMenu
import io.legado.app.ui.compose.platform.AppBackHandler
import io.legado.app.utils.toDurationTime

/**
 * Draws the desktop player as one Row: the player column takes all spare width, with an optional
 * fixed-width side panel to its right. Everything shown comes from AudioPlayUiState. User actions
 * leave either as events through dispatch or through the direct callbacks.
 */
object DesktopAudioPlayPlatform : AudioPlayPlatformProvider {
    /**
     * Speed menu choices, in menu order.
     */
    private val speeds = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f, 3f)
    /**
     * Sleep-timer choices in minutes; 0 is shown as "Off".
     */
    private val timers = listOf(0, 15, 30, 45, 60, 90)

    @Composable
    override fun Content(
        state: AudioPlayUiState, onExit: () -> Unit, onChangeSource: () -> Unit, onOpenToc: () -> Unit,
        onEditSource: (String) -> Unit, onReview: () -> Unit, overflowActions: AudioPlayOverflowActions,
        dispatch: (AudioPlayUiEvent) -> Unit, sidePanelWidth: Dp, panelOpen: Boolean, panelKind: AudioPlaySidePanelKind?,
        panelContent: @Composable (AudioPlaySidePanelKind) -> Unit, onClosePanel: () -> Unit, onCoverClick: () -> Unit,
    ) {
        // Reloaded whenever coverUrl changes. The value stays null for a null or blank URL, when
        // no image loader is registered, or when the loader yields null, and the placeholder is
        // then drawn. The same bitmap is passed to LrcView.
        val cover by produceState<ImageBitmap?>(null, state.coverUrl) {
            value = state.coverUrl?.takeIf { it.isNotBlank() }?.let { BookImageLoaders.getOrNull()?.loadImageOrNull(it, state.origin, 0, 0) }
        }
        // The system back action exits just like the back arrow.
        AppBackHandler(onBack = onExit)
        Row(Modifier.fillMaxSize().background(Color(0xFF1E2126))) {
            // While the panel is open, a click anywhere on the player column closes it. When it is
            // closed, this clickable is disabled and adds no click handling.
            Column(Modifier.weight(1f).fillMaxHeight().clickable(panelOpen, onClick = onClosePanel), horizontalAlignment = Alignment.CenterHorizontally) {
                Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Btn(Icons.AutoMirrored.Filled.ArrowBack, "Back", onExit)
                    Text(state.bookName, Modifier.weight(1f), Color.White, 18.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Btn(Icons.Filled.SwapHoriz, "Change source", onChangeSource)
                    Btn(Icons.AutoMirrored.Filled.List, "Chapters", onOpenToc)
                    Btn(Icons.Filled.Comment, "Reviews", onReview)
                    Menu(Icons.Filled.MoreVert, "More") { close ->
                        val a = overflowActions
                        // listOfNotNull drops the login entry when hasLogin is false, and the rest
                        // keep the order of AudioPlayOverflowActions. Each item closes the menu
                        // before running its action.
                        listOfNotNull(
                            ("Log in" to a.login).takeIf { a.hasLogin }, "Copy play URL" to a.copyPlayUrl,
                            "Source variable" to a.sourceVariable, "Book variable" to a.bookVariable, "Edit source" to a.editSource,
                            "Bookmark" to a.bookmark, "Log" to a.log,
                        ).forEach { (label, action) -> DropdownMenuItem({ close(); action() }) { Text(label) } }
                    }
                }
                // The cover area is a fixed 200 dp rounded square; clicking it calls onCoverClick
                // whether or not an image is loaded.
                Box(Modifier.size(200.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFF33373D)).clickable(onClick = onCoverClick), Alignment.Center) {
                    cover?.let { Image(it, "Cover", Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                        ?: Icon(Icons.Filled.MusicNote, null, Modifier.size(72.dp), Color.Gray)
                }
                Text(state.chapterTitle, Modifier.padding(top = 12.dp), Color.White, 16.sp, maxLines = 1)
                // Tapping the source name passes origin to onEditSource.
                Text(state.originName, Modifier.clickable { onEditSource(state.origin) }.padding(4.dp), Color.Gray, 13.sp)
                // The error line appears only while an error is set.
                state.error?.let { Text(it, Modifier.padding(8.dp), Color(0xFFFF8A80), 13.sp) }
                // The middle area takes the remaining height. Lyrics win over the spinner, so a
                // loading state with lyrics still shows the lyrics, and with neither the area
                // stays empty.
                Box(Modifier.weight(1f).fillMaxWidth(), Alignment.Center) {
                    if (state.lyrics != null) {
                        // Tapping a lyric line seeks through the same Seek event as the slider.
                        LrcView(state.lyrics, state.progressMs, state.playing, state.speed, cover, { dispatch(AudioPlayUiEvent.Seek(it)) }, Modifier.fillMaxSize())
                    } else if (state.loading) CircularProgressIndicator(color = Color.White)
                }
                // SeekBar shows a local drag value while dragging and dispatches a seek only on
                // release.
                SeekBar(state, dispatch)
                Row(Modifier.padding(bottom = 16.dp), Arrangement.spacedBy(12.dp), Alignment.CenterVertically) {
                    // At normal speed the label is "1×"; otherwise the float prints as is, so 1.5f
                    // shows "1.5×".
                    Menu(null, if (state.speed == 1f) "1×" else "${state.speed}×") { close ->
                        speeds.forEach { s -> DropdownMenuItem({ close(); dispatch(AudioPlayUiEvent.SetSpeed(s)) }) { Text("$s×") } }
                    }
                    // The skip buttons go grey and disabled at the chapter-list ends, as
                    // prevEnabled and nextEnabled report.
                    Btn(Icons.Filled.SkipPrevious, "Previous chapter", { dispatch(AudioPlayUiEvent.Prev) }, state.prevEnabled)
                    Btn(if (state.playing) Icons.Filled.Pause else Icons.Filled.PlayArrow, if (state.playing) "Pause" else "Play",
                        { dispatch(AudioPlayUiEvent.TogglePlay) }, big = true)
                    Btn(Icons.Filled.SkipNext, "Next chapter", { dispatch(AudioPlayUiEvent.Next) }, state.nextEnabled)
                    // The label shows the timer's minutes when it is above 0, and plain "Timer"
                    // when it is off.
                    Menu(null, if (state.timerMinutes > 0) "Timer ${state.timerMinutes} min" else "Timer") { close ->
                        timers.forEach { m -> DropdownMenuItem({ close(); dispatch(AudioPlayUiEvent.SetTimer(m)) }) { Text(if (m == 0) "Off" else "$m min") } }
                    }
                }
            }
            // The panel is drawn only when it is open, has a kind and has a width above 0.dp. A
            // zero width hides it even while panelOpen is true.
            if (panelOpen && panelKind != null && sidePanelWidth > 0.dp) {
                Box(Modifier.width(sidePanelWidth).fillMaxHeight().background(Color.White)) { panelContent(panelKind) }
            }
        }
    }

    /**
     * While the user drags, the slider and left time follow the local drag value and ignore player
     * progress. One Seek is sent on release instead of one per move.
     */
    @Composable
    private fun SeekBar(state: AudioPlayUiState, dispatch: (AudioPlayUiEvent) -> Unit) {
        var dragging by remember { mutableStateOf<Float?>(null) }
        // Duration is clamped to at least 1 ms so the range 0f..max is never empty before the
        // duration is known. Progress is capped to max so it never leaves the range.
        val max = state.durationMs.coerceAtLeast(1).toFloat()
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text((dragging?.toLong() ?: state.progressMs).toDurationTime(), color = Color.White, fontSize = 12.sp)
            // On release the drag value is dispatched as whole milliseconds, so dragging to 90000f
            // seeks to 90 s. dragging is then cleared and the slider returns to player progress.
            Slider(
                dragging ?: state.progressMs.toFloat().coerceAtMost(max), { dragging = it }, Modifier.weight(1f).padding(horizontal = 8.dp),
                valueRange = 0f..max, onValueChangeFinished = { dragging?.let { dispatch(AudioPlayUiEvent.Seek(it.toLong())) }; dragging = null },
                colors = SliderDefaults.colors(thumbColor = Color.White, activeTrackColor = Color.White),
            )
            // The right-hand label always shows the full duration, even while dragging.
            Text(state.durationMs.toDurationTime(), color = Color.White, fontSize = 12.sp)
        }
    }

    /**
     * Big buttons use a 48 dp icon (the play button) and others 26 dp; disabled buttons draw the
     * icon grey.
     */
    @Composable
    private fun Btn(icon: ImageVector, label: String, onClick: () -> Unit, enabled: Boolean = true, big: Boolean = false) {
        IconButton(onClick, enabled = enabled) {
            Icon(icon, label, Modifier.size(if (big) 48.dp else 26.dp), if (enabled) Color.White else Color.Gray)
        }
    }

    /** A button (an icon, else its label) opening a menu whose items get a close callback. */
    @Composable
    private fun Menu(icon: ImageVector?, label: String, items: @Composable (close: () -> Unit) -> Unit) {
        // Each Menu call keeps its own open flag, so the speed, timer and overflow menus open
        // independently.
        var open by remember { mutableStateOf(false) }
        Box {
            // With no icon, the label text itself is the clickable button, as in the speed and
            // timer menus.
            if (icon != null) Btn(icon, label, { open = true })
            else Text(label, Modifier.clickable { open = true }.padding(8.dp), Color.White, 15.sp)
            // items receives a lambda that closes this menu, so each entry can close it before
            // acting.
            AppDropdownMenu(open, { open = false }) { items { open = false } }
        }
    }
}
