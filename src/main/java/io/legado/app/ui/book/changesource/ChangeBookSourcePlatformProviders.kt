/*
 * Single registration point for the change-source platform; unlike the cover providers, get throws
 * IllegalStateException when nothing is registered.
 */
package io.legado.app.ui.book.changesource

/**
 * 换源 module 的宿主对接入口：宿主注册实现，未注册时 [get] 抛异常。
 */
object ChangeBookSourcePlatformProviders {
    @Volatile private var impl: ChangeBookSourcePlatform? = null

    fun register(impl: ChangeBookSourcePlatform) {
        this.impl = impl
    }

    fun get(): ChangeBookSourcePlatform =
        impl ?: error("ChangeBookSourcePlatformProviders not registered")
}
