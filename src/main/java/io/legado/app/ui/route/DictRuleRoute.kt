/*
 * The dictionary rules screen (AppRoute.DictRule): list actions go to the model as DictRuleUiEvent;
 * adding and editing open the "dictRuleEdit" overlay (payload: the rule's name).
 */
package io.legado.app.ui.route

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import io.legado.app.data.entities.DictRule
import io.legado.app.ui.dict.rule.DictRuleScreen
import io.legado.app.ui.dict.rule.DictRuleUiActions
import io.legado.app.ui.dict.rule.DictRuleUiEvent
import io.legado.app.ui.dict.rule.DictRuleViewModel
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.AppOverlay
import io.legado.app.ui.root.RouteEntry
import io.legado.app.ui.root.RuleImportKind
import io.legado.app.ui.root.ScreenModelStore
import io.legado.app.ui.root.rememberRuleImport
import io.legado.app.ui.widget.dialog.HelpDialog
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.dict_rule
import org.jetbrains.compose.resources.stringResource

/**
 * Shows the dictionary rules list. State comes from a DictRuleViewModel kept in the store, and the
 * screen's callbacks are mapped to DictRuleUiEvents or navigator overlays. Import goes through a
 * remembered rule importer, and help is shown in a local dialog.
 */
@Composable
fun DictRuleRoute(entry: RouteEntry, navigator: AppNavigator, screenModelStore: ScreenModelStore) {
    // remember(entry) makes the store lookup run again only when the entry changes.
    val vm = remember(entry) { screenModelStore.getOrCreateTyped(entry) { DictRuleViewModel() } }
    val state by vm.state.collectAsState()
    var showHelp by remember { mutableStateOf(false) }
    // The importer is set up for the DICT kind with the localized title, and the string
    // "dictRuleUrls" is passed as its third argument.
    val importer = rememberRuleImport(RuleImportKind.DICT, stringResource(Res.string.dict_rule), "dictRuleUrls")
    val actions = remember(vm) {
        object : DictRuleUiActions {
            override fun onBack() { navigator.pop() }
            /**
             * Adding is editing with an empty name, so the edit overlay gets "" as its payload.
             */
            override fun onAddRule() = onEditRule("")
            override fun onEditRule(name: String) = navigator.showOverlay(AppOverlay.Dialog("dictRuleEdit", name))
            override fun onImportLocal() = importer.importLocal()
            override fun onImportOnline() = importer.importOnline()
            override fun onImportDefault() = vm.dispatch(DictRuleUiEvent.ImportDefault)
            override fun onHelp() { showHelp = true }
            override fun onToggleSelected(item: DictRule, checked: Boolean) = vm.dispatch(DictRuleUiEvent.ToggleSelected(item, checked))
            override fun onSelectAll(all: Boolean) = vm.dispatch(DictRuleUiEvent.SelectAll(all))
            override fun onRevertSelection() = vm.dispatch(DictRuleUiEvent.RevertSelection)
            override fun onMoveItem(from: Int, to: Int) = vm.dispatch(DictRuleUiEvent.MoveItem(from, to))
            override fun onPersistOrder() = vm.dispatch(DictRuleUiEvent.PersistOrder)
            /**
             * Sends a one-element list holding a copy of the rule with only enabled changed.
             */
            override fun onUpdateRuleEnabled(item: DictRule, enabled: Boolean) =
                vm.dispatch(DictRuleUiEvent.Update(listOf(item.copy(enabled = enabled))))
            override fun onDeleteRule(rule: DictRule) = vm.dispatch(DictRuleUiEvent.Delete(listOf(rule)))
            /**
             * The selection is read from the vm at the moment of the click, not when the actions
             * object was created.
             */
            override fun onDeleteSelection() = vm.dispatch(DictRuleUiEvent.Delete(vm.selectedRules()))
            override fun onEnableSelection() = vm.dispatch(DictRuleUiEvent.EnableSelection(vm.selectedRules()))
            override fun onDisableSelection() = vm.dispatch(DictRuleUiEvent.DisableSelection(vm.selectedRules()))
            override fun onExportSelection() = vm.exportSelection()
        }
    }
    DictRuleScreen(state, actions)
    // The help dialog stays up while showHelp is true, and closing it resets the flag.
    if (showHelp) HelpDialog("dictRuleHelp") { showHelp = false }
}
