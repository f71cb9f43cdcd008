/*
 * Puts one of three rule-import view models behind a single shape, so a caller can show items,
 * watch errors and successes, and start an import without knowing which kind is active. The
 * factory builds the shared view model on the given scope. It passes that model to an items
 * wrapper and also hands over its flows and import method, so every part of a target works on the
 * same model.
 */
package io.legado.app.ui.root

import io.legado.app.ui.association.ImportDictRuleItemsVm
import io.legado.app.ui.association.ImportDictRuleViewModelShared
import io.legado.app.ui.association.ImportItemsVm
import io.legado.app.ui.association.ImportSourceFilterRuleItemsVm
import io.legado.app.ui.association.ImportSourceFilterRuleViewModelShared
import io.legado.app.ui.association.ImportTxtTocRuleItemsVm
import io.legado.app.ui.association.ImportTxtTocRuleViewModelShared
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow

internal class RuleImportTarget(
    val items: ImportItemsVm,
    val errorState: SharedFlow<String>,
    val successState: SharedFlow<Int>,
    private val startImportFn: (String) -> Unit
) {
    fun startImport(text: String) = startImportFn(text)

    companion object {
        // Each call makes a new view model, so two targets of the same kind share no state.
        fun of(kind: RuleImportKind, scope: CoroutineScope): RuleImportTarget =
            when (kind) {
                RuleImportKind.DICT -> {
                    val vm = ImportDictRuleViewModelShared(scope)
                    RuleImportTarget(ImportDictRuleItemsVm(vm), vm.errorState, vm.successState, vm::importSource)
                }

                RuleImportKind.TXT_TOC -> {
                    val vm = ImportTxtTocRuleViewModelShared(scope)
                    RuleImportTarget(ImportTxtTocRuleItemsVm(vm), vm.errorState, vm.successState, vm::importSource)
                }

                RuleImportKind.SOURCE_FILTER -> {
                    val vm = ImportSourceFilterRuleViewModelShared(scope)
                    // This branch binds import instead of importSource.
                    RuleImportTarget(ImportSourceFilterRuleItemsVm(vm), vm.errorState, vm.successState, vm::import)
                }
            }
    }
}
