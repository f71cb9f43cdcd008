/*
 * The book source manager (AppRoute.BookSourceManage): the list model, imports from a file or a
 * URL into the book source import dialog, groups, check settings and the source check's progress.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import io.legado.app.data.AppDbProviders
import io.legado.app.help.showSourceLogin
import io.legado.app.help.toast.Toasters
import io.legado.app.ui.association.ImportBookSourceItemsDialog
import io.legado.app.ui.association.ImportBookSourceViewModelShared
import io.legado.app.ui.book.source.manage.BookSourceGroupManageDialog
import io.legado.app.ui.book.source.manage.BookSourceManageScreen
import io.legado.app.ui.book.source.manage.BookSourceScreenModel
import io.legado.app.ui.book.source.manage.BookSourceUiEvent
import io.legado.app.ui.config.CheckSourceConfigDialog
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.AppRoute
import io.legado.app.ui.root.PlatformServiceProviders
import io.legado.app.ui.root.RouteEntry
import io.legado.app.ui.root.ScreenModelStore
import io.legado.app.ui.widget.dialog.OnlineImportUrlDialog
import io.legado.app.utils.FlowBus
import kotlinx.coroutines.launch
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.source_disabled
import legado.ui.generated.resources.source_enabled
import legado.ui.generated.resources.source_explore_disabled
import legado.ui.generated.resources.source_explore_enabled
import legado.ui.generated.resources.source_need_login
import legado.ui.generated.resources.source_no_group
import legado.ui.generated.resources.wrong_format
import org.jetbrains.compose.resources.stringResource

/**
 * Lists book sources and hosts the import, group and check dialogs. An import flows from a picked
 * file or a URL into importVm, then into collectImportStates, which sets showImport and
 * importError, and finally into the items dialog. Bus messages from a source check update the
 * model while this model is on screen.
 */
@Composable
fun BookSourceManageRoute(entry: RouteEntry, navigator: AppNavigator, screenModelStore: ScreenModelStore) {
    // The order matters: SourceFilterMapper takes these labels by position, and the same list goes
    // to the screen as filterWords.
    val words = listOf(
        Res.string.source_enabled, Res.string.source_disabled, Res.string.source_need_login,
        Res.string.source_no_group, Res.string.source_explore_enabled, Res.string.source_explore_disabled,
    ).map { stringResource(it) }
    // The model and its mapper are built once per entry, with the labels read at that composition.
    val model = remember(entry) {
        screenModelStore.getOrCreateTyped(entry) {
            BookSourceScreenModel(SourceFilterMapper(words[0], words[1], words[2], words[3], words[4], words[5]))
        }
    }
    val state by model.state.collectAsState()
    val scope = rememberCoroutineScope()
    // Null means no import is in progress. Setting a new value restarts the collector effect
    // below.
    val importVm = remember { mutableStateOf<ImportBookSourceViewModelShared?>(null) }
    val importError = remember { mutableStateOf<String?>(null) }
    val showImport = remember { mutableStateOf(false) }
    // "" shows no dialog; "url", "groups" and "check" each select one of the dialogs in the when
    // below.
    var dialog by remember { mutableStateOf("") }
    val wrongFormat = stringResource(Res.string.wrong_format)
    // Keyed on the import VM, so each new import gets a fresh collector. A null VM returns at
    // once.
    LaunchedEffect(importVm.value) {
        collectImportStates(importVm.value ?: return@LaunchedEffect, wrongFormat, importError, showImport)
    }
    LaunchedEffect(model) {
        // Check messages are collected in a child coroutine, so they run alongside the
        // done-collector in the effect body.
        launch { FlowBus.with<Any?>("checkSourceMsg").collect(CheckSourceMsgCollector(model)) }
        FlowBus.with<Any?>("checkSourceDone").collect(InvalidGroupCollector(model))
    }
    // onCheck reads state.selected when tapped, not at composition. Add pushes the edit route with
    // no URL, while edit and debug pass the tapped source's URL.
    BookSourceManageScreen(
        state = state,
        filterWords = words,
        dispatch = model::dispatch,
        onBack = { navigator.pop() },
        onAdd = { navigator.push(AppRoute.BookSourceEdit()) },
        onEdit = { navigator.push(AppRoute.BookSourceEdit(it)) },
        onDebug = { navigator.push(AppRoute.BookSourceDebug(it)) },
        onLogin = { url -> scope.launch { AppDbProviders.get().bookSourceDao.getBookSource(url)?.let { showSourceLogin(it.key, it) } } },
        onImportLocal = { scope.launch { ImportBookSourceLauncher(scope, PlatformServiceProviders.get(), importVm).run() } },
        onImportOnline = { dialog = "url" },
        onGroupManage = { dialog = "groups" },
        onCheck = { model.dispatch(BookSourceUiEvent.Check(state.selected)) },
        onCheckConfig = { dialog = "check" },
    )
    when (dialog) {
        "url" -> OnlineImportUrlDialog("bookSourceRecordKey", { url ->
            dialog = ""
            // The URL dialog closes before a new shared VM is created, and that VM starts
            // importing at once. Assigning it to importVm starts the collector.
            importVm.value = ImportBookSourceViewModelShared(scope).also { it.importSource(url) }
        }, { dialog = "" })
        "groups" -> BookSourceGroupManageDialog { dialog = "" }
        "check" -> CheckSourceConfigDialog({ dialog = "" }) { Toasters.get().toast(it) }
    }
    // The items dialog shows only when a VM exists and the collector has set showImport. Closing
    // resets all three import states, so the next import starts clean. A success also toasts its
    // count.
    importVm.value?.takeIf { showImport.value }?.let { vm ->
        val close = { showImport.value = false; importVm.value = null; importError.value = null }
        ImportBookSourceItemsDialog(vm, close, { close(); Toasters.get().toast("Imported $it") }, errorText = importError.value)
    }
}
