/*
 * Handles the end of a source check by hiding the check UI. When no search is active and a 失效
 * group exists, it also searches that group and shows a toast.
 */
package io.legado.app.ui.route

import io.legado.app.help.toast.Toasters
import io.legado.app.ui.book.source.manage.BookSourceScreenModel
import io.legado.app.ui.book.source.manage.BookSourceUiEvent
import kotlinx.coroutines.flow.FlowCollector

internal class InvalidGroupCollector(
    private val screenModel: BookSourceScreenModel
 ): FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Hiding comes first, so it runs even when the filter is skipped.
        screenModel.dispatch(BookSourceUiEvent.HideCheckSource)
        val st = screenModel.state.value
        // An existing search key is left alone. With the key "abc", only the hide is dispatched.
        if (st.searchKey.isEmpty() && st.groups.any { it == "失效" }) {
            screenModel.dispatch(BookSourceUiEvent.Search("group:失效"))
            Toasters.get().toast("发现有失效书源，已为您自动筛选！")
            return
        }
    }
}
