/*
 * Turns search-box text in the source manager into a source filter: exact status labels and a
 * "group:" prefix are special keys, and anything else becomes a free-text search.
 */
package io.legado.app.ui.route

import io.legado.app.ui.book.source.SourceFilter

/**
 * 书源管理搜索框内容 → [SourceFilter] 映射：
 * - 空串 → All
 * - 与传入的状态字符串精确相等 → Enabled / Disabled / NeedLogin / NoGroup / EnabledExplore / DisabledExplore
 * - 以 `group:` 开头 → Group(name)
 * - 其他 → Search(text)
 */
internal class SourceFilterMapper(
    private val strEnabled: String,
    private val strDisabled: String,
    private val strNeedLogin: String,
    private val strNoGroup: String,
    private val strEnabledExplore: String,
    private val strDisabledExplore: String,
) : (String) -> SourceFilter {
    override fun invoke(searchKey: String): SourceFilter {
        // Branches are tried in order, so when two labels are equal the earlier one wins, and a
        // label that itself starts with "group:" still maps to its status.
        return when {
            searchKey.isEmpty() -> SourceFilter.All
            searchKey == strEnabled -> SourceFilter.Enabled
            searchKey == strDisabled -> SourceFilter.Disabled
            searchKey == strNeedLogin -> SourceFilter.NeedLogin
            searchKey == strNoGroup -> SourceFilter.NoGroup
            searchKey == strEnabledExplore -> SourceFilter.EnabledExplore
            searchKey == strDisabledExplore -> SourceFilter.DisabledExplore
            // Only text after the first "group:" is kept: "group:Fav" gives Group("Fav"), and a
            // bare "group:" gives Group("").
            searchKey.startsWith("group:") -> SourceFilter.Group(searchKey.substringAfter("group:"))
            else -> SourceFilter.Search(searchKey)
        }
    }
}
