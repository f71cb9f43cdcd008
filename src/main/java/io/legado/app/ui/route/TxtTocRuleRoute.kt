/*
 * The TXT table-of-contents rules screen (AppRoute.TxtTocRule): the list model, imports (file, URL,
 * built-in rules), export, help, and the "txtTocRuleEdit" overlay for adding and editing.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import io.legado.app.data.entities.TxtTocRule
import io.legado.app.ui.book.toc.rule.TxtTocRuleScreen
import io.legado.app.ui.book.toc.rule.TxtTocRuleUiActions
import io.legado.app.ui.book.toc.rule.TxtTocRuleViewModel
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.AppOverlay
import io.legado.app.ui.root.RouteEntry
import io.legado.app.ui.root.RuleImportKind
import io.legado.app.ui.root.ScreenModelStore
import io.legado.app.ui.root.rememberRuleImport
import io.legado.app.ui.widget.dialog.HelpDialog
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.txt_toc_rule
import org.jetbrains.compose.resources.stringResource

/**
 * Wires the TXT TOC rule view model to the screen through one actions object. List changes go to
 * the view model, imports go to the rule importer, adding and editing open the edit overlay, and
 * help is a local flag that shows a dialog.
 */
@Composable
fun TxtTocRuleRoute(entry: RouteEntry, navigator: AppNavigator, screenModelStore: ScreenModelStore) {
    // The view model is fetched from the store by entry and remembered per entry.
    val vm = remember(entry) { screenModelStore.getOrCreateTyped(entry) { TxtTocRuleViewModel() } }
    val state by vm.state.collectAsState()
    // Not saved, so an open help dialog is not restored after recreation.
    var showHelp by remember { mutableStateOf(false) }
    // The importer is built for the TXT TOC kind, with the localized title.
    val importer = rememberRuleImport(RuleImportKind.TXT_TOC, stringResource(Res.string.txt_toc_rule), "txtTocRuleUrls")
    // Remembered per view model, so the actions object keeps the navigator, importer and showHelp
    // setter from its first composition.
    val actions = remember(vm) {
        object : TxtTocRuleUiActions {
            override fun onBack() { navigator.pop() }
            /**
             * An empty payload opens the editor for a new rule.
             */
            override fun onAddRule() = navigator.showOverlay(AppOverlay.Dialog("txtTocRuleEdit", ""))
            override fun onImportLocal() = importer.importLocal()
            override fun onImportOnline() = importer.importOnline()
            override fun onImportDefault() { vm.importDefault() }
            override fun onHelp() { showHelp = true }
            override fun onToggleSelect(rule: TxtTocRule, checked: Boolean) = vm.toggleSelect(rule, checked)
            override fun onSelectAll(all: Boolean) = vm.selectAll(all)
            override fun onRevertSelection() = vm.revertSelection()
            /**
             * Moving only reorders through vm.move; saving the order is the separate
             * onPersistOrder call.
             */
            override fun onMove(from: Int, to: Int) = vm.move(from, to)
            override fun onPersistOrder() { vm.persistOrder() }
            override fun onEnableRule(rule: TxtTocRule, enabled: Boolean) { vm.enable(rule, enabled) }
            /**
             * Builds a TxtTocRuleEditAction for this rule and invokes it at once, instead of
             * calling showOverlay directly as adding does.
             */
            override fun onEditRule(rule: TxtTocRule) = TxtTocRuleEditAction(navigator, rule)()
            override fun onToTop(rule: TxtTocRule) { vm.toTop(rule) }
            override fun onToBottom(rule: TxtTocRule) { vm.toBottom(rule) }
            override fun onDel(rule: TxtTocRule) { vm.delete(rule) }
            override fun onDelSelection() { vm.deleteSelection() }
            /**
             * One callback carries the flag, where the filter rule screen uses two.
             */
            override fun onEnableSelection(enabled: Boolean) { vm.enableSelection(enabled) }
            override fun onExportSelection() = vm.exportSelection()
        }
    }
    // The screen draws only from state and reports every action through actions.
    TxtTocRuleScreen(state, actions)
    // Closing the help dialog resets the flag, which removes it.
    if (showHelp) HelpDialog("txtTocRuleHelp") { showHelp = false }
}
