/*
 * Builds string tokens. For example, pageToken(3, "b", null) yields "p3|b|" and photoToken(3)
 * yields "v3".
 */
package io.legado.app.ui.root

internal object SharedPairKeys {
    fun pageToken(pageId: Long, blockId: String, itemKey: Any?): String =
        "p$pageId|$blockId|${itemKey ?: ""}"
    fun photoToken(pageId: Long): String = "v$pageId"
}
