/*
 * The video player screen: the platform's surface under tap-to-show controls (chapter and seek
 * buttons, play-pause, a seek bar, speed, resolution, lock, full screen), drag gestures for
 * progress, brightness and volume, a buffering spinner, and the chapter grid below.
 */
package io.legado.app.ui.book.video

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Slider
import androidx.compose.material.SliderDefaults
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.legado.app.model.chapter.ChapterLoadState
import io.legado.app.ui.compose.component.AppDropdownMenu
import io.legado.app.ui.compose.component.AppTitleBar
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.utils.toDurationTime
import kotlinx.coroutines.delay
import kotlin.math.abs

/**
 * A white spinner is drawn over the video while it buffers or while a chapter loads.
 */
@Composable
fun VideoBufferingIndicator() = CircularProgressIndicator(color = Color.White)

/** Drags on the video: across seeks, up and down on the left half set brightness, on the right half volume. */
class VideoGestureController(private val controller: VideoPlayerController) {
    // The mode is chosen on the first movement of each drag and goes back to NONE when the drag
    // ends or is cancelled.
    private var mode by mutableStateOf(VideoGestureMode.NONE)
    // Both values start at 1. The screen's brightness overlay reads this one.
    val brightness = mutableFloatStateOf(1f)
    val volume = mutableFloatStateOf(1f)
    // The seek target follows a horizontal drag but is applied only when the drag ends.
    private var seekMs by mutableLongStateOf(0L)
    private val adjuster = VideoGestureAdjuster()

    // The handler is keyed on this gesture controller, so it restarts only when a new one is
    // remembered.
    fun modifier(): Modifier = Modifier.pointerInput(this) {
        // The drag origin and the starting position are local to the handler and are reset at each
        // drag start.
        var start = Offset.Zero
        var startPos = 0L
        detectDragGestures(
            onDragStart = { start = it; mode = VideoGestureMode.NONE },
            onDragEnd = { if (mode == VideoGestureMode.PROGRESS) controller.seekTo(seekMs); mode = VideoGestureMode.NONE },
            onDragCancel = { mode = VideoGestureMode.NONE },
        ) { change, _ ->
            val d = change.position - start
            // The dominant axis of the first movement picks the mode, and equal distances count as
            // vertical. For example, d = (30, 10) means seeking, and d = (10, 30) started on the
            // left means brightness.
            if (mode == VideoGestureMode.NONE) {
                mode = when {
                    abs(d.x) > abs(d.y) -> VideoGestureMode.PROGRESS.also { startPos = controller.positionMs }
                    // The half is judged from where the drag started, not where it is now.
                    start.x < size.width / 2 -> VideoGestureMode.BRIGHTNESS.also { adjuster.onGestureStart(start.y) { brightness.floatValue } }
                    else -> VideoGestureMode.VOLUME.also { adjuster.onGestureStart(start.y) { volume.floatValue } }
                }
            }
            when (mode) {
                // A drag across the full width moves 120 000 ms. Dragging half the width right
                // from 30 000 ms therefore targets 90 000 ms, clamped to 0..durationMs.
                VideoGestureMode.PROGRESS -> seekMs = (startPos + d.x / size.width * 120_000).toLong().coerceIn(0, controller.durationMs)
                // The adjuster maps the finger's height against the height of the area, starting
                // from the value captured when the mode was chosen.
                VideoGestureMode.BRIGHTNESS -> brightness.floatValue = adjuster.onGestureMove(change.position.y, size.height.toFloat())
                VideoGestureMode.VOLUME -> volume.floatValue = adjuster.onGestureMove(change.position.y, size.height.toFloat())
                VideoGestureMode.NONE -> Unit
            }
            // Each drag event is consumed, so other pointer handlers see it as already handled.
            change.consume()
        }
    }

    // While dragging, this shows the target or the level. For example, brightness 0.456 reads
    // "Brightness 45%". It is null when idle.
    val label: String?
        get() = when (mode) {
            VideoGestureMode.PROGRESS -> "${seekMs.toDurationTime()} / ${controller.durationMs.toDurationTime()}"
            VideoGestureMode.BRIGHTNESS -> "Brightness ${(brightness.floatValue * 100).toInt()}%"
            VideoGestureMode.VOLUME -> "Volume ${(volume.floatValue * 100).toInt()}%"
            VideoGestureMode.NONE -> null
        }
}

/**
 * These are the playback rates offered in the speed menu.
 */
private val speeds = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)

@Composable
fun VideoPlayerScreenContent(
    state: VideoPlayUiState,
    screenModel: VideoPlayScreenModel,
    controller: VideoPlayerController,
    provider: VideoPlayPlatformProvider,
    onBack: () -> Unit,
    topActions: @Composable RowScope.() -> Unit,
) {
    // The playback snapshot drives the play icon, the buffering spinner, the speed label and the
    // auto-hide of the controls.
    val playback by controller.playback.collectAsState()
    // positionMs is a plain property, so it is polled every 250 ms. Polling restarts when the
    // controller changes.
    val position by produceState(0L, controller) {
        while (true) {
            value = controller.positionMs
            delay(250)
        }
    }
    // A provider may return no gesture controller. Drags and the brightness overlay are then left
    // out.
    val gestures = provider.rememberGestureController(controller, screenModel)
    // Visible controls hide after 4 s while playing. A change to either key cancels the pending
    // delay, so pausing keeps the controls shown.
    LaunchedEffect(state.controlsVisible, playback.isPlaying) {
        if (state.controlsVisible && playback.isPlaying) {
            delay(4000)
            screenModel.setControlsVisible(false)
        }
    }
    // Full screen drops the title bar and the chapter grid and paints the background black.
    Column(Modifier.fillMaxSize().background(if (state.isFullScreen) Color.Black else AppTheme.colors.background)) {
        if (!state.isFullScreen) AppTitleBar(state.bookName, onBack, actions = topActions)
        // Outside full screen, the video takes 60% of the column's height.
        Box(if (state.isFullScreen) Modifier.fillMaxSize() else Modifier.fillMaxWidth().fillMaxHeight(0.6f)) {
            provider.RenderSurface(controller, screenModel, Modifier.fillMaxSize())
            // Dimming is drawn over the frame rather than set on the screen. Alpha is (1 −
            // brightness) × 0.9, so brightness 1 gives 0 and brightness 0 gives 0.9.
            gestures?.let { Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = (1 - it.brightness.floatValue) * 0.9f))) }
            // The tap handler reads screenModel.state.value rather than the state parameter,
            // because its keyed pointerInput does not restart when state changes. Locking removes
            // the drags but leaves the tap toggle working.
            Box(
                Modifier.fillMaxSize().pointerInput(screenModel) { detectTapGestures { screenModel.setControlsVisible(!screenModel.state.value.controlsVisible) } }
                    .then(if (state.isLocked || gestures == null) Modifier else gestures.modifier()),
            )
            // The spinner shows during buffering and during a chapter load.
            if (playback.isBuffering || state.loadState == ChapterLoadState.Loading) {
                Box(Modifier.align(Alignment.Center)) { ComposableSingletonsVideoPlayerScreenContentKt.bufferingIndicator() }
            }
            (state.loadState as? ChapterLoadState.Error)?.let { Text(it.message, Modifier.align(Alignment.TopCenter).padding(8.dp), Color(0xFFFF8A80)) }
            // While a drag is in progress, its label is drawn in the centre.
            gestures?.label?.let { Text(it, Modifier.align(Alignment.Center).background(Color(0x99000000)).padding(8.dp), Color.White) }
            // The lock button shows even when locked, so it stays the only way to unlock.
            if (state.controlsVisible) {
                Btn(if (state.isLocked) Icons.Filled.Lock else Icons.Filled.LockOpen, "Lock", screenModel::toggleLock, Modifier.align(Alignment.CenterStart))
            }
            // While locked, the chapter, seek, play and bar controls are hidden.
            if (state.controlsVisible && !state.isLocked) {
                Row(Modifier.align(Alignment.Center), Arrangement.spacedBy(16.dp), Alignment.CenterVertically) {
                    Btn(Icons.Filled.SkipPrevious, "Previous chapter", screenModel::onPrevChapter)
                    Btn(Icons.Filled.FastRewind, "Back 10 s", screenModel::onSeekBack)
                    Btn(if (playback.showPlayIcon) Icons.Filled.PlayArrow else Icons.Filled.Pause, "Play or pause", screenModel::onPlayPause)
                    Btn(Icons.Filled.FastForward, "Forward 10 s", screenModel::onSeekForward)
                    Btn(Icons.Filled.SkipNext, "Next chapter", screenModel::onNextChapter)
                }
                Row(Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color(0x88000000)).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(position.toDurationTime(), color = Color.White, fontSize = 12.sp)
                    // The maximum is at least 1, so the slider range is not empty when the
                    // duration is 0. The position is clamped to it.
                    val max = controller.durationMs.coerceAtLeast(1).toFloat()
                    // Each value change while dragging the slider seeks at once.
                    Slider(position.toFloat().coerceAtMost(max), { controller.seekTo(it.toLong()) }, Modifier.weight(1f), valueRange = 0f..max,
                        colors = SliderDefaults.colors(thumbColor = Color.White, activeTrackColor = Color.White))
                    Text(controller.durationMs.toDurationTime(), color = Color.White, fontSize = 12.sp)
                    // The label reads "1×" at normal speed. Otherwise the float is printed, as in
                    // "1.5×".
                    Menu(if (playback.speed == 1f) "1×" else "${playback.speed}×") { close ->
                        speeds.forEach { s -> DropdownMenuItem({ close(); controller.setSpeed(s) }) { Text("$s×") } }
                    }
                    // The resolution menu appears only when the chapter has more than one line.
                    // Its label is the current resolution's name.
                    if (state.hasMultiResolution) Menu(state.resolutions.getOrNull(state.currentResolutionIndex)?.name ?: "") { close ->
                        DropdownMenuItem({ close() }, enabled = false) { ComposableSingletonsVideoPlayerScreenContentKt.resolutionText() }
                        // Each item closes the menu and then switches resolution at the current
                        // position.
                        state.resolutions.forEachIndexed { i, r -> DropdownMenuItem({ close(); screenModel.selectResolution(i) }) { Text(r.name) } }
                    }
                    // The state and the window both receive the negation of the current value, so
                    // they change together.
                    IconButton({ screenModel.setFullScreen(!state.isFullScreen); provider.applyFullscreen(!state.isFullScreen) }) {
                        if (state.isFullScreen) ComposableSingletonsVideoPlayerScreenContentKt.fullScreenExitIcon()
                        else Icon(Icons.Filled.Fullscreen, "Full screen", tint = Color.White)
                    }
                }
            }
        }
        // Outside full screen, the current chapter title and the chapter grid appear below the
        // video. A tap in the grid opens that chapter from 0.
        if (!state.isFullScreen) {
            Text(state.displayTitles.getOrElse(state.curChapterIndex) { "" }, Modifier.padding(12.dp), AppTheme.colors.primaryText, 16.sp)
            // The grid takes the height left in the column.
            VideoChapterGrid(state.chapters, state.displayTitles, state.curChapterIndex, { screenModel.openChapter(it) }, modifier = Modifier.weight(1f))
        }
    }
}

/**
 * This is an icon button with a white icon whose label doubles as the content description.
 */
@Composable
private fun Btn(icon: ImageVector, label: String, onClick: () -> Unit, modifier: Modifier = Modifier) =
    IconButton(onClick, modifier) { Icon(icon, label, tint = Color.White) }

/**
 * The dropdown's open flag lives in the menu. The items get a close callback so each one can shut
 * it before acting.
 */
@Composable
private fun Menu(label: String, items: @Composable (close: () -> Unit) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        Text(label, Modifier.clickable { open = true }.padding(8.dp), Color.White, 13.sp)
        AppDropdownMenu(open, { open = false }) { items { open = false } }
    }
}
