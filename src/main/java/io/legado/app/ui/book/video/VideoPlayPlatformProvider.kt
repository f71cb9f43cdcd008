/*
 * Defines what each platform must supply for video playback: a controller factory and a surface
 * renderer. The full-screen, picture-in-picture and gesture hooks are optional and by default
 * return null or do nothing.
 */
package io.legado.app.ui.book.video

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import io.legado.app.ui.root.PlatformCapabilityProviders

/**
 * 播放器的平台 UI 表面。可选方法默认返回 null 或不做任何事。
 */
interface VideoPlayPlatformProvider {

    /**
     * Required: the controller made here is the one passed to RenderSurface, enterPictureInPicture
     * and rememberGestureController.
     */
    fun createController(screenModel: VideoPlayScreenModel, onPlaybackEnded: () -> Unit): VideoPlayerController

    /** 控制器是否为占位实现。 */
    fun isPlaceholderController(controller: VideoPlayerController): Boolean = false

    @Composable
    fun RenderSurface(
        controller: VideoPlayerController,
        screenModel: VideoPlayScreenModel,
        modifier: Modifier,
    )

    /**
     * Returns null by default, the same way rememberIsInPictureInPicture reports no support.
     */
    @Composable
    fun rememberSystemFullScreen(): Boolean? = null

    /**
     * 当前是否处于画中画模式；不支持时返回 null。
     */
    @Composable
    fun rememberIsInPictureInPicture(): Boolean? = null

    /**
     * 把当前视频转入画中画模式；默认不做任何事。
     */
    fun enterPictureInPicture(controller: VideoPlayerController) = Unit

    /** 应用全屏副作用。 */
    fun applyFullscreen(enabled: Boolean) = Unit

    fun applySystemFullScreen(enabled: Boolean) = Unit

    /**
     * By default this is not stored per provider; it reads the global platform capability on each
     * access.
     */
    val supportsSystemBack: Boolean
        get() = PlatformCapabilityProviders.get().supportsSystemBack

    /**
     * Returns null by default, so a platform gives no gesture controller unless it overrides this.
     */
    @Composable
    fun rememberGestureController(
        controller: VideoPlayerController,
        screenModel: VideoPlayScreenModel,
    ): VideoGestureController? = null
}
