/*
 * Fallback storage that saves nothing, so callers must handle a null path.
 */
package io.legado.app.ui.book.changecover

/**
 * 默认实现：不保存封面，始终返回 null。
 */
internal object DefaultCoverStorageService : CoverStorageService {
    override fun persistCover(srcPath: String, displayName: String): String? = null
}
