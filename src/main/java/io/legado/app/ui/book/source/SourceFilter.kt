/*
 * The filters a book source list can apply. Fixed criteria are singleton objects. Group and Search
 * carry a name or key and compare by value.
 */
package io.legado.app.ui.book.source

sealed class SourceFilter {
    object All : SourceFilter()
    object Enabled : SourceFilter()
    object Disabled : SourceFilter()
    object NeedLogin : SourceFilter()
    object NoGroup : SourceFilter()
    object EnabledExplore : SourceFilter()
    object DisabledExplore : SourceFilter()
    data class Group(val name: String) : SourceFilter()
    data class Search(val key: String) : SourceFilter()
}
