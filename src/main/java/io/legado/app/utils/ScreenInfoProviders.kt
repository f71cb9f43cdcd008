/*
 * Reports the screen size in device pixels. When no implementation was registered, the registry
 * falls back to an AWT reading that is taken once and then cached.
 */
package io.legado.app.utils

import java.awt.GraphicsEnvironment

interface ScreenInfo {
    val screenWidthPx: Int
    val screenHeightPx: Int
}

/** The primary screen's size in device pixels; 1280x800 when there is no display. */
object AwtScreenInfo : ScreenInfo {
    private val size: Pair<Int, Int> by lazy {
        runCatching {
            val cfg = GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration
            val b = cfg.bounds
            // The bounds are scaled by the default transform, so 1536x864 at scale 1.25 gives
            // 1920x1080.
            val t = cfg.defaultTransform
            (b.width * t.scaleX).toInt() to (b.height * t.scaleY).toInt()
        }.getOrElse { 1280 to 800 }
    }
    override val screenWidthPx get() = size.first
    override val screenHeightPx get() = size.second
}

object ScreenInfoProviders : ProviderRegistry<ScreenInfo>({ AwtScreenInfo })
