/*
 * The rule edit overlays: load the rule named by the payload (empty: a new rule), show its edit
 * dialog, save. Kinds "txtTocRuleEdit" (id), "dictRuleEdit" (name), "sourceFilterRuleEdit" (id).
 */
package io.legado.app.ui.root

import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import io.legado.app.data.AppDbProviders
import io.legado.app.help.coroutine.Coroutine
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.ui.association.readClipText
import io.legado.app.ui.book.filter.SourceFilterEditDialog
import io.legado.app.ui.book.toc.rule.TxtTocRuleEditDialog
import io.legado.app.ui.compose.component.AppDialog
import io.legado.app.ui.compose.component.appDialogSize
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.dict.rule.DictRuleEditDialog
import kotlinx.coroutines.withContext

/** [load] runs once; until it returns nothing shows, and a missing rule closes the overlay. */
@Composable
private fun <T : Any> RuleEditOverlay(
    overlay: AppOverlay.Dialog,
    navigator: AppNavigator,
    load: suspend (String) -> T?,
    content: @Composable (rule: T?, dismiss: () -> Unit) -> Unit,
) {
    // Remembered per key, so every recomposition hands the dialog the same dismiss lambda.
    val dismiss = remember(overlay.key) { { navigator.dismissOverlay(overlay.key) } }
    // The value stays null until loading ends, then holds (rule, found). An empty payload gives
    // (null, true), a new rule. Otherwise any exception in load becomes null through runCatching,
    // giving (null, false).
    val loaded by produceState<Pair<T?, Boolean>?>(null, overlay.key) {
        value = if (overlay.payload.isEmpty()) null to true
        else withContext(ioDispatcher) { runCatching { load(overlay.payload) }.getOrNull() }.let { it to (it != null) }
    }
    // While loading is still running, nothing is drawn.
    val (rule, found) = loaded ?: return
    if (!found) {
        // The overlay closes from an effect keyed on Unit, so dismiss runs once and not on every
        // recomposition.
        LaunchedEffect(Unit) { dismiss() }
        return
    }
    AppDialog(onDismissRequest = dismiss) {
        Surface(Modifier.appDialogSize(), AppTheme.DesignTokens.dialogShape, AppTheme.colors.fillet) { content(rule, dismiss) }
    }
}

@Composable
fun TxtTocRuleEditOverlayContent(overlay: AppOverlay.Dialog, navigator: AppNavigator) {
    // The payload is parsed with toLong inside load, so it falls under runCatching: a payload such
    // as "abc" throws, counts as a missing rule and closes the overlay.
    RuleEditOverlay(overlay, navigator, { loadTxtTocRule(it.toLong()) }) { rule, dismiss ->
        TxtTocRuleEditDialog(
            rule = rule,
            onConfirm = { saved ->
                Coroutine.async {
                    // A new rule is numbered one past the highest existing serialNumber: with
                    // rules 3 and 7 it gets 8, and with none it gets 1.
                    if (rule == null) saved.serialNumber = (AppDbProviders.get().txtTocRuleDao.all().maxOfOrNull { it.serialNumber } ?: 0) + 1
                    saveTxtTocRule(saved)
                }
            },
            onDismiss = dismiss,
            clipTextProvider = ::readClipText,
            clipTextSink = PlatformCapabilityProviders.get()::copyToClipboard,
        )
    }
}

@Composable
fun DictRuleEditOverlayContent(overlay: AppOverlay.Dialog, navigator: AppNavigator) {
    // Dictionary rules are looked up by the payload as a name, and a null clipboard read becomes
    // an empty string.
    RuleEditOverlay(overlay, navigator, { loadDictRuleByName(it) }) { rule, dismiss ->
        DictRuleEditDialog(
            rule = rule,
            onConfirm = {},
            onDismiss = dismiss,
            clipTextProvider = { readClipText().orEmpty() },
            clipTextSink = PlatformCapabilityProviders.get()::copyToClipboard,
        )
    }
}

@Composable
fun SourceFilterRuleEditOverlayContent(overlay: AppOverlay.Dialog, navigator: AppNavigator) {
    // The second argument tells saveSourceFilterRule whether the rule is new, which is true only
    // when the payload was empty.
    RuleEditOverlay(overlay, navigator, { loadSourceFilterRuleById(it) }) { rule, dismiss ->
        SourceFilterEditDialog(rule, null, dismiss) { saved ->
            Coroutine.async { saveSourceFilterRule(saved, rule == null) }
        }
    }
}
