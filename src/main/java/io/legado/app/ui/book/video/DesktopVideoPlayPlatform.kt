/*
 * The desktop's video playback: a controller over the stand-in media player (stubs/media, which
 * decodes nothing) and a surface that shows a plain frame with the position; full screen through
 * the window, brightness and volume through vertical drags.
 */
package io.legado.app.ui.book.video

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.legado.app.ui.root.PlatformServiceProviders
import io.legado.app.utils.toDurationTime
import io.legado.stubs.media.StandInMediaPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Plays the model's [VideoPlayScreenModel.playRequest] on a stand-in player. */
class StandInVideoController(model: VideoPlayScreenModel, onPlaybackEnded: () -> Unit) : VideoPlayerController {
    /**
     * The supervisor job keeps a failure in one child, either the request collector or the stateIn
     * sharing, from cancelling the other. The whole scope is cancelled in release.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The callback is handed to the player as it is built, so the player's end of playback reaches
     * the caller. From the screen model, that caller is its onPlaybackEnded.
     */
    val player = StandInMediaPlayer(scope).apply { onEnded = onPlaybackEnded }
    /**
     * Each player status becomes a PlaybackSnapshot, and playing feeds the first two fields. The
     * last argument is true when no URL is loaded or the player reports an error. Sharing starts
     * eagerly with a default snapshot, so playback.value can be read before the first status
     * arrives.
     */
    override val playback: StateFlow<PlaybackSnapshot> = player.status.map {
        PlaybackSnapshot(it.playing, it.playing, it.buffering, it.speed, it.ended, it.url.isEmpty() || it.error != null)
    }.stateIn(scope, SharingStarted.Eagerly, PlaybackSnapshot())

    /**
     * The collector runs for the controller's whole life. Because playRequest is a StateFlow, a
     * new controller first receives the current request. Null, meaning nothing has been asked for
     * yet, is skipped.
     */
    init {
        scope.launch { model.playRequest.collect { r -> if (r != null) player.open(r.url, r.headers, r.startMs) } }
    }

    /**
     * The position comes from the player, while the duration is read from the latest status value.
     */
    override val positionMs get() = player.positionMs
    override val durationMs get() = player.status.value.durationMs
    /**
     * The whole duration is reported as buffered.
     */
    override val bufferedMs get() = durationMs
    /**
     * The playing flag of the latest status decides between pause and play.
     */
    override fun playPause() = if (player.status.value.playing) player.pause() else player.play()
    override fun seekTo(positionMs: Long) = player.seekTo(positionMs)
    override fun seekBack() = seekBy(-10_000)
    override fun seekForward() = seekBy(10_000)
    /**
     * The target is relative to the current position. For example, at 25 000 ms seekBack asks for
     * seekTo(15 000) and seekForward asks for seekTo(35 000).
     */
    override fun seekBy(deltaMs: Long) = player.seekTo(positionMs + deltaMs)
    override fun pause() = player.pause()
    /**
     * The URL and position of the current status are reopened. Only url and startMs are passed, so
     * the headers of the original request are not given again.
     */
    override fun reload() = player.status.value.let { player.open(it.url, startMs = it.positionMs) }
    override fun setSpeed(speed: Float) = player.setSpeed(speed)
    /**
     * The player is released before its scope is cancelled, so the status sharing and request
     * collection stop last.
     */
    override fun release() {
        player.release()
        scope.cancel()
    }
}

/**
 * The desktop provider pairs this controller with a plain surface, full screen through the window
 * service, and the shared drag controller.
 */
object DesktopVideoPlayPlatform : VideoPlayPlatformProvider {
    override fun createController(screenModel: VideoPlayScreenModel, onPlaybackEnded: () -> Unit): VideoPlayerController =
        StandInVideoController(screenModel, onPlaybackEnded)

    @Composable
    override fun RenderSurface(controller: VideoPlayerController, screenModel: VideoPlayScreenModel, modifier: Modifier) {
        // The cast requires a controller built by this provider's createController. Any other
        // controller type throws here.
        val status by (controller as StandInVideoController).player.status.collectAsState()
        // The surface shows a dark frame with an icon and the position over the duration, both
        // taken from the player's status.
        Box(modifier.background(Color(0xFF0D0F12)).padding(24.dp), Alignment.TopCenter) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Filled.Movie, null, tint = Color(0xFF3A3F47))
                Text("${status.positionMs.toDurationTime()} / ${status.durationMs.toDurationTime()}", color = Color.Gray, fontSize = 14.sp)
                // An error line appears only while the status carries an error message.
                status.error?.let { Text(it, color = Color(0xFFFF8A80), fontSize = 13.sp) }
            }
        }
    }

    /**
     * Full screen goes through the platform window service.
     */
    override fun applyFullscreen(enabled: Boolean) = PlatformServiceProviders.get().window.setFullscreen(enabled)

    /**
     * The gesture controller is remembered per controller, so a new controller gets fresh drag
     * state with brightness and volume back at 1.
     */
    @Composable
    override fun rememberGestureController(controller: VideoPlayerController, screenModel: VideoPlayScreenModel): VideoGestureController? =
        remember(controller) { VideoGestureController(controller) }
}
