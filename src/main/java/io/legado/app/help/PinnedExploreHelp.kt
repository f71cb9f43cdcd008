/*
 * Explore categories pinned to the top of the discovery tab, kept as JSON in the settings under
 * "pinnedExplores"; [pins] follows every change.
 */
package io.legado.app.help

import io.legado.app.data.entities.PinnedExplore
import io.legado.app.help.config.PreferenceProviders
import io.legado.app.utils.KS_JSON
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

object PinnedExploreHelp {
    private const val KEY = "pinnedExplores"
    /**
     * Loaded from the settings on first use. Missing or undecodable JSON starts the list empty.
     */
    private val _pins by lazy {
        MutableStateFlow(PreferenceProviders.get().getStringOrNull(KEY)
            ?.let { runCatching { KS_JSON.decodeFromString<List<PinnedExplore>>(it) }.getOrNull() }.orEmpty())
    }
    val pins: StateFlow<List<PinnedExplore>> get() = _pins

    suspend fun getPinnedExplores(): List<PinnedExplore> = _pins.value

    fun isPinned(sourceUrl: String, categoryUrl: String) = _pins.value.any { it.sourceUrl == sourceUrl && it.categoryUrl == categoryUrl }

    /**
     * A pin is identified by its source and category URL. Adding it again moves it to the end with
     * the new values.
     */
    fun add(pin: PinnedExplore) = change { list -> list.filterNot { it.same(pin) } + pin }

    fun remove(pin: PinnedExplore) = change { list -> list.filterNot { it.same(pin) } }

    private fun PinnedExplore.same(o: PinnedExplore) = sourceUrl == o.sourceUrl && categoryUrl == o.categoryUrl

    /**
     * Holds the lock while the flow is updated and the settings are written, so the stored JSON is
     * the flow's value after the change.
     */
    private fun change(block: (List<PinnedExplore>) -> List<PinnedExplore>) = synchronized(this) {
        _pins.update(block)
        PreferenceProviders.get().putString(KEY, KS_JSON.encodeToString(_pins.value))
    }
}
