/*
 * The source filter rules screen (AppRoute.SourceFilterRule): the list model, imports, export and
 * the "sourceFilterRuleEdit" overlay (payload: the rule's id, empty for a new rule).
 */
package io.legado.app.ui.route

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import io.legado.app.data.entities.SourceFilterRule
import io.legado.app.ui.book.filter.SourceFilterRuleScreen
import io.legado.app.ui.book.filter.SourceFilterRuleUiActions
import io.legado.app.ui.book.filter.SourceFilterRuleViewModel
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.AppOverlay
import io.legado.app.ui.root.RouteEntry
import io.legado.app.ui.root.RuleImportKind
import io.legado.app.ui.root.ScreenModelStore
import io.legado.app.ui.root.rememberRuleImport
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.source_filter_rule
import org.jetbrains.compose.resources.stringResource

/**
 * Wires the source filter rule view model to the screen through one actions object. List changes
 * go to the view model, imports go to the rule importer, and adding or editing a rule opens an
 * overlay dialog.
 */
@Composable
fun SourceFilterRuleRoute(entry: RouteEntry, navigator: AppNavigator, screenModelStore: ScreenModelStore) {
    // Fetched from the store by entry and remembered per entry.
    val vm = remember(entry) { screenModelStore.getOrCreateTyped(entry) { SourceFilterRuleViewModel() } }
    val state by vm.state.collectAsState()
    // The importer is built for the source filter kind, with the localized title.
    val importer = rememberRuleImport(RuleImportKind.SOURCE_FILTER, stringResource(Res.string.source_filter_rule), "sourceFilterRuleUrls")
    // Remembered per view model, so the screen keeps one actions instance. It keeps the navigator
    // and importer it captured first, even if later compositions pass different ones.
    val actions = remember(vm) {
        object : SourceFilterRuleUiActions {
            override fun onBack() { navigator.pop() }
            /**
             * Writes the key straight into the view model's searchKey state.
             */
            override fun onSearchKeyChange(key: String) { vm.searchKey.value = key }
            override fun onToggleSelected(item: SourceFilterRule, checked: Boolean) = vm.toggleSelect(item, checked)
            override fun onSelectAll(all: Boolean) = vm.selectAll(all)
            override fun onRevertSelection() = vm.revertSelection()
            /**
             * Moving only reorders through vm.move; saving the new order is the separate
             * onPersistOrder call.
             */
            override fun onMoveItem(from: Int, to: Int) = vm.move(from, to)
            override fun onPersistOrder() { vm.persistOrder() }
            override fun onDeleteSelection() { vm.deleteSelection() }
            override fun onDeleteRule(rule: SourceFilterRule) { vm.delete(rule) }
            override fun onDeleteAll() { vm.deleteAll() }
            /**
             * Enabling and disabling the selection go to the same method with true or false.
             */
            override fun onEnableSelection() { vm.enableSelection(true) }
            override fun onDisableSelection() { vm.enableSelection(false) }
            override fun onTopSelect() { vm.topSelection() }
            override fun onBottomSelect() { vm.bottomSelection() }
            override fun onExportSelection() = vm.exportSelection()
            /**
             * Editing shows an overlay over this screen rather than pushing a new route.
             */
            override fun onEditRule(rule: SourceFilterRule) = navigator.showOverlay(AppOverlay.Dialog("sourceFilterRuleEdit", rule.id))
            override fun onToTop(rule: SourceFilterRule) { vm.toTop(rule) }
            override fun onToBottom(rule: SourceFilterRule) { vm.toBottom(rule) }
            override fun onToggleEnabled(rule: SourceFilterRule, enabled: Boolean) { vm.enable(rule, enabled) }
            override fun onAddRule() = navigator.showOverlay(AppOverlay.Dialog("sourceFilterRuleEdit", ""))
            /**
             * Both imports go through the importer, not the view model.
             */
            override fun onImportLocal() = importer.importLocal()
            override fun onImportOnline() = importer.importOnline()
        }
    }
    // The screen draws only from state and reports every user action through actions.
    SourceFilterRuleScreen(state, actions)
}
