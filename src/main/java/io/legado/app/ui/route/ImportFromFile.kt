/*
 * Imports a user-picked text file: picking and reading run on the I/O dispatcher, then a new view
 * model is published through importVm and receives the text.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.MutableState
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.ui.association.ImportReplaceRuleViewModelShared
import io.legado.app.ui.root.PlatformServices
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

internal class ImportFromFile(
    private val scope: CoroutineScope,
    private val services: PlatformServices,
    private val importVm: MutableState<ImportReplaceRuleViewModelShared?>
) {
    suspend fun run() {
        // A cancelled file picker yields no path; nothing is imported then.
        val path = withContext(ioDispatcher) { PickFilePath(services).run() } ?: return
        // Reading also runs on the I/O dispatcher, which keeps file access off the caller's
        // thread.
        val text = withContext(ioDispatcher) { ReadBackupText(path).run() }
        // Each import gets its own view model bound to the caller's scope, so no earlier import's
        // state is reused.
        val vm = ImportReplaceRuleViewModelShared(scope)
        importVm.value = vm
        vm.import(text)
    }
}
