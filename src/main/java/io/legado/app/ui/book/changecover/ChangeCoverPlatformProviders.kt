/*
 * Returns the stored cover platform, or the default object when none is stored.
 */
package io.legado.app.ui.book.changecover

/**
 * 提供 [ChangeCoverPlatform] 实现；未设置时回落到 [DefaultChangeCoverPlatform]。
 */
object ChangeCoverPlatformProviders {
    @Volatile private var impl: ChangeCoverPlatform? = null

    fun get(): ChangeCoverPlatform = impl ?: DefaultChangeCoverPlatform
}
