/*
 * Other settings: the settings the program reads that have no page of their own, and the clear
 * cache and shrink database actions.
 */
package io.legado.app.ui.config

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import io.legado.app.constant.AppLog
import io.legado.app.help.config.PreferenceProviders
import io.legado.app.help.toast.Toasters
import io.legado.app.help.update.AppUpdate
import io.legado.app.ui.compose.component.AlertButton
import io.legado.app.ui.compose.component.AppAlertDialog
import io.legado.app.ui.compose.component.AppSelectorDialog
import io.legado.app.ui.compose.component.AppUnderlineTextField
import io.legado.app.ui.dialog.NumberPickerDialog
import io.legado.app.ui.root.ScreenModel
import io.legado.app.web.WebService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** One setting: a switch (boolean default), a number in [range], a choice among [choices] or a text. */
class OtherPref(val key: String, val title: String, val default: Any, val range: IntRange? = null, val choices: List<String>? = null)

/**
 * The type of each default picks both the editor and the storage call. A Boolean gets a switch. An
 * Int with a range gets a number picker. An entry with choices gets a selector whose value is
 * stored as the index in text, for example "0" shows "Never". Anything else gets a text field.
 */
val otherPrefs = listOf(
    OtherPref("threadCount", "Threads for searching and caching", 16, 1..64),
    OtherPref("showAddToShelfAlert", "Ask to add a book read to the shelf", true),
    OtherPref("bookshelfShowGroupCount", "Show book counts of groups", true),
    OtherPref("coverDrawBookName", "Draw the name on default covers", true),
    OtherPref("coverDrawBookAuthor", "Draw the author on default covers", true),
    OtherPref("doublePageHorizontal", "Two pages side by side", "0", choices = listOf("Never", "Always", "In landscape", "In landscape or on tablets")),
    OtherPref("pageTouchSlop", "Page turn slide threshold (0: system)", 0, 0..9999),
    OtherPref("webPort", "Web service port", WebService.DEFAULT_PORT, 1024..65535),
    OtherPref("updateUrl", "Update address", AppUpdate.DEFAULT_URL),
)

/**
 * Put carries a key with a Boolean, Int or String value. The other two events start the
 * maintenance actions.
 */
sealed interface OtherConfigUiEvent {
    data class Put(val key: String, val value: Any) : OtherConfigUiEvent
    data object ClearCache : OtherConfigUiEvent
    data object ShrinkDatabase : OtherConfigUiEvent
}

/** [values] are the settings as shown; [busy] names a running action. */
data class OtherConfigUiState(val values: Map<String, Any> = emptyMap(), val busy: String? = null)

/**
 * The model reads every entry of otherPrefs once, when it is created. After that, Put writes go
 * both to the preferences and to the in-memory map.
 */
class OtherConfigScreenModel : ScreenModel {
    /**
     * The SupervisorJob keeps the scope usable after one action fails, and the actions run on
     * Dispatchers.Default.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val prefs = PreferenceProviders.get()
    /**
     * prefs is declared above _state on purpose: this initializer calls read, which needs prefs
     * already set.
     */
    private val _state = MutableStateFlow(OtherConfigUiState(otherPrefs.associate { it.key to read(it) }))
    val state: StateFlow<OtherConfigUiState> = _state

    /**
     * The getter is chosen by the type of the default. For example, threadCount with default 16
     * uses getInt(key, 16), and updateUrl falls to getString.
     */
    private fun read(p: OtherPref): Any = when (p.default) {
        is Boolean -> prefs.getBoolean(p.key, p.default)
        is Int -> prefs.getInt(p.key, p.default)
        else -> prefs.getString(p.key, p.default.toString())
    }

    fun dispatch(event: OtherConfigUiEvent) {
        when (event) {
            is OtherConfigUiEvent.Put -> {
                // The storage call follows the runtime type of the value, not the type of the
                // default. A choice index sent as a String is therefore stored with putString.
                when (val v = event.value) {
                    is Boolean -> prefs.putBoolean(event.key, v)
                    is Int -> prefs.putInt(event.key, v)
                    else -> prefs.putString(event.key, v.toString())
                }
                // Replacing the map entry updates the screen without reading the preferences
                // again.
                _state.update { it.copy(values = it.values + (event.key to event.value)) }
            }
            OtherConfigUiEvent.ClearCache -> run("Clearing the cache") { ConfigActionsShared.clearCache() }
            OtherConfigUiEvent.ShrinkDatabase -> run("Shrinking the database") { ConfigActionsShared.shrinkDatabase() }
        }
    }

    /**
     * Sets busy to name, then runs the action in the scope. Success shows "<name>: done", and
     * failure is logged with a toast. busy returns to null whichever way the action ends.
     */
    private fun run(name: String, action: suspend () -> Unit) {
        _state.update { it.copy(busy = name) }
        scope.launch {
            runCatching { action() }
                .onSuccess { Toasters.get().toast("$name: done") }
                .onFailure { AppLog.put("$name failed: ${it.message}", it, toast = true) }
            _state.update { it.copy(busy = null) }
        }
    }

    /**
     * Cancelling the scope stops any action still running when the screen model is cleared.
     */
    override fun onCleared() = scope.cancel()
}

@Composable
fun OtherConfigScreen(state: OtherConfigUiState, onEvent: (OtherConfigUiEvent) -> Unit) {
    // Holds the entry whose edit dialog is open, or null when no dialog is open.
    var editing by remember { mutableStateOf<OtherPref?>(null) }
    ConfigColumn {
        ConfigCategory("Settings")
        otherPrefs.forEach { p ->
            val v = state.values[p.key] ?: p.default
            if (v is Boolean) ConfigSwitch(p.title, null, v) { onEvent(OtherConfigUiEvent.Put(p.key, it)) }
            else ConfigItem(p.title, p.choices?.getOrNull(v.toString().toIntOrNull() ?: 0) ?: v.toString(), { editing = p })
        }
        ConfigCategory("Maintenance")
        // The busy check compares against the exact names passed to run in dispatch, so these
        // strings must stay identical to those.
        ConfigItem("Clear cache", if (state.busy == "Clearing the cache") "Running…" else "Stored chapters and cached files",
            { onEvent(OtherConfigUiEvent.ClearCache) })
        ConfigItem("Shrink database", if (state.busy == "Shrinking the database") "Running…" else "Drop books not on the shelf and compact",
            { onEvent(OtherConfigUiEvent.ShrinkDatabase) })
    }
    // Returns after the column has been drawn when no entry is being edited, so no dialog appears.
    val p = editing ?: return
    val close = { editing = null }
    when {
        // The chosen index is stored as a string, the same form as the "0" default, so read gets
        // it back through getString.
        p.choices != null -> AppSelectorDialog(close, p.title, p.choices, { onEvent(OtherConfigUiEvent.Put(p.key, it.toString())) })
        // The picker starts at the stored Int or at the default. The cast of the default to Int
        // holds for every ranged entry in otherPrefs.
        p.range != null -> NumberPickerDialog(p.title, state.values[p.key] as? Int ?: p.default as Int, p.range,
            onConfirm = { onEvent(OtherConfigUiEvent.Put(p.key, it)) }, onDismiss = close)
        else -> {
            // The text is remembered with p as its key, so opening a different entry starts from
            // that entry's own value.
            var text by remember(p) { mutableStateOf(state.values[p.key]?.toString().orEmpty()) }
            // OK stores the trimmed text as a String. Cancel leaves the preference as it was.
            AppAlertDialog(close, p.title, confirmButton = AlertButton("OK", onClick = { onEvent(OtherConfigUiEvent.Put(p.key, text.trim())) }),
                dismissButton = AlertButton("Cancel")) { AppUnderlineTextField(text, { text = it }, Modifier.fillMaxWidth().padding(horizontal = 16.dp), singleLine = true) }
        }
    }
}
