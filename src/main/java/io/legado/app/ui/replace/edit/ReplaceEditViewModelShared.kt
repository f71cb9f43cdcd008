/*
 * Loads the replace rule being edited (a new one when there is no id) and saves it after checking
 * that its pattern is there and, for a regex, compiles.
 */
package io.legado.app.ui.replace.edit

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.ReplaceRule
import io.legado.app.help.book.ContentProcessorProviders
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.help.toast.Toasters
import io.legado.app.ui.root.ScreenModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ReplaceEditViewModelShared(id: Long?) : ScreenModel {
    private val scope = CoroutineScope(SupervisorJob() + ioDispatcher)
    private val dao get() = AppDbProviders.get().replaceRuleDao
    private val _state = MutableStateFlow<ReplaceRule?>(null)
    val state: StateFlow<ReplaceRule?> = _state.asStateFlow()

    init {
        scope.launch { _state.value = id?.let { dao.findById(it) } ?: ReplaceRule() }
    }

    /** Calls [onSaved] once stored; a missing or broken pattern is reported and not stored. */
    fun save(rule: ReplaceRule, onSaved: () -> Unit) {
        scope.launch {
            val error = when {
                rule.pattern.isEmpty() -> "The replace rule is empty"
                rule.isRegex -> runCatching { Regex(rule.pattern) }.exceptionOrNull()?.let { "Bad regex: ${it.message}" }
                else -> null
            }
            if (error != null) {
                Toasters.get().toast(error)
                return@launch
            }
            val old = dao.findById(rule.id)
            val saved = rule.copy(order = old?.order ?: (dao.maxOrder() + 1))
            dao.insert(saved)
            _state.value = saved
            ContentProcessorProviders.getOrNull()?.upReplaceRules()
            onSaved()
        }
    }

    override fun onCleared() = scope.cancel()
}
