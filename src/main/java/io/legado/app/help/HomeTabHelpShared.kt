/*
 * The home tabs and their sections, kept as JSON in the settings under "homeTabs". Every change is
 * written at once; tab titles are unique.
 */
package io.legado.app.help

import io.legado.app.data.entities.HomeSection
import io.legado.app.help.config.PreferenceProviders
import io.legado.app.utils.KS_JSON
import kotlinx.serialization.Serializable

/**
 * Written to the settings as part of the tab list. sections defaults to empty, so a new tab starts
 * with none.
 */
@Serializable
data class HomeTab(val title: String, val sections: List<HomeSection> = emptyList())

object HomeTabHelpShared {
    private const val KEY = "homeTabs"

    /**
     * A missing key or JSON that fails to decode gives an empty list, so the next save overwrites
     * the unreadable data.
     */
    @Synchronized
    fun getTabs(): List<HomeTab> = PreferenceProviders.get().getStringOrNull(KEY)
        ?.let { runCatching { KS_JSON.decodeFromString<List<HomeTab>>(it) }.getOrNull() }.orEmpty()

    @Synchronized
    private fun save(tabs: List<HomeTab>) = PreferenceProviders.get().putString(KEY, KS_JSON.encodeToString(tabs))

    /**
     * Rewrites the sections of the tab titled [title] through [block]. With no such tab, the list
     * is saved unchanged.
     */
    @Synchronized
    private fun edit(title: String, block: (List<HomeSection>) -> List<HomeSection>) =
        save(getTabs().map { if (it.title == title) it.copy(sections = block(it.sections)) else it })

    @Synchronized
    fun addTab(title: String): Boolean {
        val tabs = getTabs()
        // Duplicate titles are refused because every lookup goes by title.
        if (tabs.any { it.title == title }) return false
        save(tabs + HomeTab(title))
        return true
    }

    @Synchronized
    fun renameTab(oldTitle: String, newTitle: String): Boolean {
        val tabs = getTabs()
        // Renaming to the same title is allowed. An unknown oldTitle saves the list unchanged and
        // still returns true.
        if (oldTitle != newTitle && tabs.any { it.title == newTitle }) return false
        save(tabs.map { if (it.title == oldTitle) it.copy(title = newTitle) else it })
        return true
    }

    @Synchronized
    fun removeTab(title: String) = save(getTabs().filterNot { it.title == title })

    /** Keeps the order of [tabs] and the stored sections of each. */
    @Synchronized
    fun saveTabsOrder(tabs: List<HomeTab>) {
        // Only titles already stored survive, each with its stored sections. For example, passing
        // [B, A] when [A, B, C] is stored saves [B, A] and drops C.
        val stored = getTabs().associateBy { it.title }
        save(tabs.mapNotNull { stored[it.title] })
    }

    fun getSections(title: String): List<HomeSection> = getTabs().firstOrNull { it.title == title }?.sections.orEmpty()

    fun addSection(title: String, section: HomeSection) = edit(title) { it + section }

    /**
     * Replaces the section with the same id; an unknown id changes nothing.
     */
    fun updateSection(title: String, section: HomeSection) = edit(title) { list -> list.map { if (it.id == section.id) section else it } }

    fun removeSection(title: String, id: String) = edit(title) { list -> list.filterNot { it.id == id } }

    fun saveSectionsOrder(title: String, sections: List<HomeSection>) = edit(title) { sections }
}
