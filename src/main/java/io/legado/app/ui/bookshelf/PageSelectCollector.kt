/*
 * Reacts to each emitted page index by selecting the matching book group in the view model and
 * saving that index under "saveTabPosition".
 */
package io.legado.app.ui.bookshelf

import androidx.compose.runtime.State
import io.legado.app.data.entities.BookGroup
import io.legado.app.help.config.PreferenceProvider
import kotlinx.coroutines.flow.FlowCollector

internal class PageSelectCollector(
    private val groups: State<List<BookGroup>>,
    private val viewModel: BookshelfViewModel,
    private val prefs: PreferenceProvider
) : FlowCollector<Int> {

    override suspend fun emit(value: Int) {
        // An index outside the current group list is ignored: with three groups, index 3 gives
        // null, so nothing is selected or saved.
        groups.value.getOrNull(value)?.let { group ->
            viewModel.selectGroup(group.groupId)
            prefs.putInt("saveTabPosition", value)
        }
    }
}
