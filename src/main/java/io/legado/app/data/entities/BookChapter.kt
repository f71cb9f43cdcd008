package io.legado.app.data.entities

import androidx.room3.Entity
import androidx.room3.Index
import kotlinx.serialization.Serializable

/** One entry of a book's table of contents; [index] counts from 0. */
@Serializable
@Entity(tableName = "chapters", primaryKeys = ["bookUrl", "index"], indices = [Index(value = ["bookUrl"])])
data class BookChapter(
    var url: String = "",
    var title: String = "",
    var isVolume: Boolean = false,
    var baseUrl: String = "",
    var bookUrl: String = "",
    var index: Int = 0,
    var isVip: Boolean = false,
    var isPay: Boolean = false,
    /** Resolved media URL of an audio or video chapter. */
    var resourceUrl: String? = null,
    var tag: String? = null,
    var wordCount: String? = null,
    /** Byte range of a local TXT chapter, or fragment ids of an EPUB chapter. */
    var start: Long? = null,
    var end: Long? = null,
    var startFragmentId: String? = null,
    var endFragmentId: String? = null,
    var variable: String? = null,
) {
    /** The title after the enabled title-scoped [rules], with a lock mark for unpaid VIP chapters. */
    fun getDisplayTitle(rules: List<ReplaceRule>? = null, useReplace: Boolean = true): String {
        var t = title
        if (useReplace) rules?.forEach { r ->
            if (!r.isEnabled || !r.scopeTitle || r.pattern.isEmpty()) return@forEach
            t = runCatching {
                if (r.isRegex) t.replace(Regex(r.pattern), r.replacement) else t.replace(r.pattern, r.replacement)
            }.getOrDefault(t)
        }
        return if (isVip && !isPay) "🔒$t" else t
    }
}
