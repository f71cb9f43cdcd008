/*
 * Collects any flow and rebuilds a source's login form when it receives a Boolean. It keeps
 * references to the shared form state, source, login data map and row list, not copies.
 */
package io.legado.app.ui.book.source

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import io.legado.app.data.entities.BaseSource
import io.legado.app.data.entities.rule.RowUi
import kotlinx.coroutines.flow.FlowCollector

internal class SourceLoginDialogCollector<T>(
    private val formState: SourceLoginFormState,
    private val source: BaseSource,
    private val loginData: SnapshotStateMap<String, String>,
    private val rows: SnapshotStateList<RowUi>,
) : FlowCollector<T> {
    /**
     * True and false both cause a rebuild.
     */
    override suspend fun emit(value: T) {
        // Only Boolean events trigger a rebuild of the login form.
        if (value is Boolean) {
            rebuild(formState, source, loginData, rows)
        }
    }
}
