/*
 * Holds a single provider: register overwrites it, and getOrNull gives null until something is
 * registered.
 */
package io.legado.app.ui.book.video

object VideoPlayPlatformProviders {
    @Volatile private var impl: VideoPlayPlatformProvider? = null
    fun register(provider: VideoPlayPlatformProvider) { impl = provider }
    fun getOrNull(): VideoPlayPlatformProvider? = impl
}
