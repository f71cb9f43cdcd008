/*
 * Runs a book-source import. Picking the file and reading it happen on the IO dispatcher. A new
 * shared import view model, bound to the caller's scope, is then published through the mutable
 * state before it imports the text.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.MutableState

import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.help.storage.BackupFileOps
import io.legado.app.ui.association.ImportBookSourceViewModelShared
import io.legado.app.ui.root.FileFilter
import io.legado.app.ui.root.PlatformServices

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

/**
 * 导入书源：选文件 → 读取文本 → 构建 VM 并交给它导入。
 */
internal class ImportBookSourceLauncher(
    private val scope: CoroutineScope,
    private val services: PlatformServices,
    private val importVm: MutableState<ImportBookSourceViewModelShared?>,
) {
    /**
     * 启动导入流程：先选文本文件（取消则直接返回）→ 读 text → 构 VM 并写入 [importVm] → 调 importSource。
     */
    suspend fun run() {
        val path = withContext(ioDispatcher) {
            services.files.pickFile(FileFilter.text)
        } ?: return
        val text = withContext(ioDispatcher) {
            BackupFileOps.readText(path)
        }
        val vm = ImportBookSourceViewModelShared(scope)
        // The state is replaced before importSource is called, so the new view model is already
        // exposed even if importing throws.
        importVm.value = vm
        vm.importSource(text)
    }
}
