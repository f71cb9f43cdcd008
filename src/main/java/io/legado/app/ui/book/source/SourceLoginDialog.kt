/*
 * A source's login form (overlay "sourceLogin"): one row per entry of its loginUi JSON (text,
 * password, toggle, select, button). Logging in saves the values as the source's login info and
 * runs the login function of its loginUrl script with them; a button row runs its action (a link
 * opens in the browser, anything else is script).
 */
package io.legado.app.ui.book.source

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.BaseSource
import io.legado.app.data.entities.BookSource
import io.legado.app.data.entities.rule.RowUi
import io.legado.app.help.FileCacheProviders
import io.legado.app.help.IntentData
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.help.toast.Toasters
import io.legado.app.model.analyzeRule.AnalyzeRule
import io.legado.app.ui.compose.component.AlertButton
import io.legado.app.ui.compose.component.AppAlertDialog
import io.legado.app.ui.compose.component.AppTextButton
import io.legado.app.ui.compose.component.AppTextField
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.AppOverlay
import io.legado.app.ui.root.PlatformCapabilityProviders
import io.legado.app.ui.root.SourceLoginPayload
import io.legado.app.utils.FlowBus
import io.legado.app.utils.KS_JSON
import io.legado.app.utils.isAbsUrl
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.cancel
import legado.ui.generated.resources.login
import org.jetbrains.compose.resources.stringResource

/**
 * Builds the file-cache key for a source's saved login values; sourceLoginInfo reads under it and
 * runSourceLogin writes under it, so both use the same entry for a given source key.
 */
private fun loginInfoKey(key: String) = "loginInfo_$key"

/** The values last saved by the login form of source [key]. */
fun sourceLoginInfo(key: String): Map<String, String> = runCatching {
    // If no entry exists, `!!` throws, and runCatching turns that into an empty map; text that
    // does not decode as a flat string-to-string map also gives an empty map.
    KS_JSON.decodeFromString<Map<String, String>>(FileCacheProviders.get().getAsString(loginInfoKey(key), true)!!)
}.getOrDefault(emptyMap())

/** Fills the form from the source's login rows, its saved login info and the rows' defaults. */
internal fun rebuild(formState: SourceLoginFormState, source: BaseSource, loginData: SnapshotStateMap<String, String>, rows: SnapshotStateList<RowUi>) {
    // A null, blank or malformed loginUi gives an empty row list instead of an error, so the form
    // shows no fields.
    val ui = runCatching { KS_JSON.decodeFromString<List<RowUi>>(source.loginUi.orEmpty()) }.getOrDefault(emptyList())
    formState.loginUi = ui
    // Rows and values are cleared before they are refilled, so the repeated rebuilds after each
    // script run do not duplicate rows or keep values from an earlier fill.
    rows.clear()
    rows.addAll(ui)
    loginData.clear()
    // Starting value per row: the row's default if set, else the first of chars for toggle and
    // select rows; a text row without a default gets no entry. For example, a toggle with chars
    // ["on","off"] and no default starts as "on".
    ui.forEach { r ->
        val first = if (r.type == RowUi.Type.toggle || r.type == RowUi.Type.select) r.chars?.firstOrNull() else null
        (r.default ?: first)?.let { loginData[r.name] = it }
    }
    // Saved values go in last, so they override defaults. Saved keys that match no current row are
    // also kept and are passed to the script with the rest.
    loginData.putAll(sourceLoginInfo(source.key))
}

/** Saves [data] as the login info of [source] and runs its login script's `login()` (or [action]) with it as `result`. */
suspend fun runSourceLogin(source: BaseSource, data: Map<String, String>, action: String? = null, dataKey: String? = null): Any? =
    withContext(ioDispatcher) {
        // The values are written before the script runs, so they stay saved even when the script
        // then throws.
        FileCacheProviders.get().put(loginInfoKey(source.key), KS_JSON.encodeToString(data), true)
        // Only a Pair stored under dataKey supplies a book and a chapter; any other value, or
        // none, leaves both null.
        val (book, chapter) = IntentData.get(dataKey) as? Pair<*, *> ?: (null to null)
        // A second element that is not a BookChapter leaves the rule's chapter null.
        val rule = AnalyzeRule(book, source).setContent(null, source.key).also { it.chapter = chapter as? io.legado.app.data.entities.BookChapter }
        // Only a loginUrl that starts with "@js:" or "<js>" supplies a script library. The first
        // four characters are dropped and the text is cut at the last "</js>": "<js>function
        // login(){}</js>" gives "function login(){}", and "@js:a()" gives "a()" because
        // substringBeforeLast keeps everything when "</js>" is absent. Any other loginUrl gives an
        // empty library.
        val lib = source.loginUrl.orEmpty().let { if (it.startsWith("@js:") || it.startsWith("<js>")) it.substring(4).substringBeforeLast("</js>") else "" }
        // The library runs first so that it can define login(); the default action calls login
        // only if it exists as a function. The call's result is returned to the caller.
        rule.evalJS("$lib\n" + (action ?: "if (typeof login == 'function') login.apply(this);"), data)
    }

/**
 * Loads the source named in the payload, fills the form, refills it on every "sourceLoginRebuild"
 * event, and runs the login or a button action through runSourceLogin.
 */
@Composable
fun SourceLoginOverlayContent(overlay: AppOverlay.Dialog, navigator: AppNavigator) {
    val close = { navigator.dismissOverlay(overlay.key) }
    // The payload is decoded once per dialog. A malformed payload becomes null, and the effect
    // below then closes the dialog.
    val payload = remember { runCatching { KS_JSON.decodeFromString(SourceLoginPayload.serializer(), overlay.payload) }.getOrNull() }
    val form = remember { SourceLoginFormState() }
    var source by remember { mutableStateOf<BookSource?>(null) }
    val scope = rememberCoroutineScope()
    // The effect is keyed on the payload, so it runs once. If the payload is null or no source has
    // its URL, the dialog is closed. The collect at the end suspends for as long as the dialog
    // stays in composition.
    LaunchedEffect(payload) {
        source = payload?.let { AppDbProviders.get().bookSourceDao.getBookSource(it.sourceUrl) } ?: return@LaunchedEffect close()
        // source was set to a non-null value on the line above, so the `!!` here and on the next
        // line does not throw.
        rebuild(form, source!!, form.loginData, form.rows)
        FlowBus.with<Any?>("sourceLoginRebuild").collect(SourceLoginDialogCollector(form, source!!, form.loginData, form.rows))
    }
    // Nothing is drawn until the source has loaded.
    val s = source ?: return
    // toMap takes a copy of the current values, so edits made while the script runs do not change
    // its input. then runs only on success; a failure shows a toast with the source tag and the
    // error message.
    fun run(action: String?, then: () -> Unit = {}) = scope.launch {
        runCatching { runSourceLogin(s, form.loginData.toMap(), action, payload?.dataKey) }
            .onSuccess { then() }.onFailure { Toasters.get().toast("${s.tag}: ${it.message}") }
        // The rebuild event is sent after both success and failure, so the form is refilled from
        // the saved values and the source's loginUi.
        FlowBus.with<Any?>("sourceLoginRebuild").emit(true)
    }
    AppAlertDialog(
        onDismissRequest = close,
        title = stringResource(Res.string.login) + ": " + s.tag,
        confirmButton = AlertButton(stringResource(Res.string.login), dismissOnClick = false) {
            // The button is created with dismissOnClick = false, so the dialog stays open while
            // the script runs and after a failure; it closes only in the success callback.
            run(null) { Toasters.get().toast("${s.tag}: logged in"); close() }
        },
        dismissButton = AlertButton(stringResource(Res.string.cancel)),
    ) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
            form.rows.forEach { row ->
                val value = form.loginData[row.name].orEmpty()
                when (row.type) {
                    RowUi.Type.button -> AppTextButton(row.name) {
                        val a = row.action.orEmpty()
                        // An absolute URL opens in the external browser. Any other action text,
                        // even empty, runs as script with the form values, and the dialog stays
                        // open.
                        if (a.isAbsUrl()) PlatformCapabilityProviders.get().openExternalUrl(a) else run(a)
                    }
                    RowUi.Type.toggle, RowUi.Type.select -> {
                        val chars = row.chars.orEmpty()
                        // A value that is still empty is shown as the first choice, matching the
                        // default that rebuild picks.
                        Text("${row.name}: ${value.ifEmpty { chars.firstOrNull().orEmpty() }}",
                            Modifier.fillMaxWidth().clickable {
                                // Each tap moves to the next choice and wraps at the end. With
                                // chars [a,b,c], "c" has index 2, so (2+1)%3 = 0 gives "a". A
                                // value not in the list has index -1, which gives index 0, the
                                // first choice. With no chars, a tap does nothing.
                                if (chars.isNotEmpty()) form.loginData[row.name] = chars[(chars.indexOf(value) + 1) % chars.size]
                            }.padding(AppTheme.DesignTokens.spacingMd),
                            color = AppTheme.colors.primaryText)
                    }
                    else -> AppTextField(value, { form.loginData[row.name] = it }, Modifier.fillMaxWidth(), label = row.name,
                        singleLine = true,
                        visualTransformation = if (row.type == RowUi.Type.password) PasswordVisualTransformation() else VisualTransformation.None)
                }
            }
        }
    }
}
