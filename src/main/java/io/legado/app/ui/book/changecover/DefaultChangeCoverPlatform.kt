/*
 * Default cover platform that reads the thread count from app config on every access and strips
 * author text with a shared pattern.
 */
package io.legado.app.ui.book.changecover

import io.legado.app.constant.AppPattern
import io.legado.app.help.config.AppConfigProviders

/**
 * 默认实现：委托给宿主 [AppConfigProviders.get] / 现有 `AppPattern.authorRegex`。
 */
internal object DefaultChangeCoverPlatform : ChangeCoverPlatform {
    override val threadCount: Int
        get() = AppConfigProviders.get().threadCount

    /**
     * Removes every match of authorRegex, so an author made only of matches becomes empty.
     */
    override fun cleanAuthor(author: String): String =
        AppPattern.authorRegex.replace(author, "")
}
