/*
 * Keeps the post screen's state in a private MutableStateFlow and exposes it as a read-only
 * StateFlow. dispatch is the only way to change it, copying the state with either new content or a
 * new hint. update applies each copy atomically, so concurrent dispatches do not overwrite each
 * other's fields.
 */
package io.legado.app.ui.book.read.review

import io.legado.app.ui.root.ScreenModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class ReviewPostScreenModel : ScreenModel {

    private val _state = MutableStateFlow(ReviewPostUiState())
    val state: StateFlow<ReviewPostUiState> = _state.asStateFlow()

    fun dispatch(event: ReviewPostUiEvent) {
        when (event) {
            is ReviewPostUiEvent.ContentChange -> {
                _state.update { it.copy(content = event.content) }
            }
            is ReviewPostUiEvent.ShowHint -> {
                _state.update { it.copy(hint = event.hint) }
            }
        }
    }

}
