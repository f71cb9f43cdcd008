/*
 * Screen models live as long as their back-stack entry: the store makes one per entry and clears it
 * once the entry has left the stack.
 */
package io.legado.app.ui.root

interface ScreenModel {
    fun onCleared() {}
}

class ScreenModelStore {
    private val models = LinkedHashMap<RouteEntryId, ScreenModel>()
    private val cleared = HashSet<RouteEntryId>()

    fun getOrCreate(entry: RouteEntry, factory: () -> ScreenModel): ScreenModel =
        synchronized(models) { models.getOrPut(entry.id, factory) }

    @Suppress("UNCHECKED_CAST")
    fun <T : ScreenModel> getOrCreateTyped(entry: RouteEntry, factory: () -> T): T = getOrCreate(entry, factory) as T

    /** Builds the model through its no-argument constructor. */
    inline fun <reified T : ScreenModel> getOrCreateTyped(entry: RouteEntry): T =
        getOrCreateTyped(entry) { T::class.java.getDeclaredConstructor().newInstance() }

    /**
     * Clears the models of entries no longer in [entries] before their exit animation plays; they
     * stay readable by the leaving screen until [retain] drops them.
     */
    fun notifyPreRemoved(entries: List<RouteEntry>) = clearWhere { id -> entries.none { it.id == id } }

    /** Drops the models of entries no longer in [entries]. */
    fun retain(entries: List<RouteEntry>) {
        notifyPreRemoved(entries)
        synchronized(models) {
            models.keys.retainAll { id -> entries.any { it.id == id } }
            cleared.retainAll(models.keys)
        }
    }

    fun clear() {
        clearWhere { true }
        synchronized(models) { models.clear(); cleared.clear() }
    }

    private fun clearWhere(predicate: (RouteEntryId) -> Boolean) {
        val gone = synchronized(models) {
            models.filterKeys { predicate(it) && cleared.add(it) }.values.toList()
        }
        gone.forEach { it.onCleared() }
    }
}
