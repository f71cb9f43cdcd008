/*
 * Host hook for saving a cover image; callers get a local path or null.
 */
package io.legado.app.ui.book.changecover

/**
 * 宿主实现：保存指定封面原图，返回保存后的本地路径。
 *
 * 失败返回 null。
 */
interface CoverStorageService {
    fun persistCover(srcPath: String, displayName: String): String?
}
