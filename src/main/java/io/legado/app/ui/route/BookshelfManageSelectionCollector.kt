/*
 * Mirrors an emitted selection set into the checked map and the selected count, diffing against
 * the previous set kept in a shared ref.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class BookshelfManageSelectionCollector(
    private val lastSelected: Ref.ObjectRef<Set<String>>,
    private val checkedMap: SnapshotStateMap<String, Boolean>,
    private val selectedCount: MutableIntState,
) : FlowCollector<Set<String>> {
    override suspend fun emit(newSet: Set<String>) {
        // Writes only missing or false entries, leaving checked rows untouched.
        newSet.forEach { u ->
            if (checkedMap[u] != true) checkedMap[u] = true
        }
        // Drops URLs selected last time but not now; previous {a,b} and new {b,c} removes a.
        lastSelected.element.forEach { u ->
            if (u !in newSet) checkedMap.remove(u)
        }
        // Must follow the removal loop, which reads the old set.
        lastSelected.element = newSet
        if (newSet.size != selectedCount.intValue) {
            selectedCount.intValue = newSet.size
        }
    }
}
