/*
 * Shows the cover settings page: it gets or creates a CoverConfigScreenModel for the route entry,
 * renders its state through CoverConfigScreen under a title bar, and opens a number picker for the
 * bookshelf cover height. The height summary and the day and night cover summaries are built here
 * from preferences and sent to the screen model as UiEvents. Two effects keep them current: one
 * fills any empty summary once, and the other rebuilds both cover counts on each
 * defaultCoverChanged message from FlowBus. Picking images and refreshing covers are handed to the
 * platform capability provider.
 */
package io.legado.app.ui.route

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import io.legado.app.help.config.AppConfigProviders
import io.legado.app.help.config.PreferenceProviders
import io.legado.app.model.BookCoverShared
import io.legado.app.ui.compose.component.AppTitleBar
import io.legado.app.ui.config.CoverConfigScreen
import io.legado.app.ui.config.CoverConfigScreenModel
import io.legado.app.ui.config.CoverConfigUiEvent
import io.legado.app.ui.dialog.NumberPickerDialog
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.PlatformCapabilityProviders
import io.legado.app.ui.root.RouteEntry
import io.legado.app.ui.root.ScreenModelStore
import io.legado.app.utils.FlowBus
import io.legado.app.utils.format

import legado.ui.generated.resources.Res
import legado.ui.generated.resources.bookshelf_cover_height
import legado.ui.generated.resources.bookshelf_cover_height_summary
import legado.ui.generated.resources.cover_config
import legado.ui.generated.resources.default_cover_count
import legado.ui.generated.resources.select_image

import org.jetbrains.compose.resources.stringResource

@Composable
fun CoverConfigRoute(
    entry: RouteEntry,
    navigator: AppNavigator,
    screenModelStore: ScreenModelStore,
) {
    // The store keys the model by entry, so coming back to this route reuses the same model and
    // its filled summaries.
    val screenModel = screenModelStore.getOrCreateTyped(entry) { CoverConfigScreenModel() }
    val state by screenModel.state.collectAsState()
    val pref = PreferenceProviders.get()
    val appConfig = remember { AppConfigProviders.get() }
    var showHeightPicker by remember { mutableStateOf(false) }

    // Strings are resolved here during composition because the effects and callbacks below run
    // outside it and can only use plain strings.
    val summaryFormat = stringResource(Res.string.bookshelf_cover_height_summary)
    val selectImageStr = stringResource(Res.string.select_image)
    val coverCountFormat = stringResource(Res.string.default_cover_count)

    // 监听 defaultCoverChanged 事件，刷新封面数量
    LaunchedEffect(Unit) {
        // This collect never ends, so the effect stays subscribed while the route is in
        // composition; the payload is ignored and both summaries are rebuilt, since the message
        // does not say which list changed.
        FlowBus.with<String>("defaultCoverChanged").collect {
            updateDayCoverSummary(screenModel, selectImageStr, coverCountFormat)
            updateNightCoverSummary(screenModel, selectImageStr, coverCountFormat)
        }
    }

    // 初始化封面摘要
    LaunchedEffect(Unit) {
        // Each summary is built only while it is still empty, so a reused model keeps its text;
        // the height replaces %s in the format, so a height of 120 puts "120dp" there.
        if (state.coverHeightSummary.isEmpty()) {
            screenModel.dispatch(CoverConfigUiEvent.UpdateCoverHeightSummary(
                summaryFormat.replace("%s", "${appConfig.getBookshelfCoverHeight()}dp")
            ))
        }
        if (state.dayCoverSummary.isEmpty()) {
            updateDayCoverSummary(screenModel, selectImageStr, coverCountFormat)
        }
        if (state.nightCoverSummary.isEmpty()) {
            updateNightCoverSummary(screenModel, selectImageStr, coverCountFormat)
        }
    }

    val title = stringResource(Res.string.cover_config)

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        AppTitleBar(title = title, onBack = { navigator.pop() })

        CoverConfigScreen(
            onSelectImage = { isNight -> PlatformCapabilityProviders.get().showDefaultCoverGallery(isNight) },
            onSetCoverHeight = { showHeightPicker = true },
            coverHeightSummary = state.coverHeightSummary,
            dayCoverSummary = state.dayCoverSummary,
            nightCoverSummary = state.nightCoverSummary,
            onRefreshDefaultCover = { PlatformCapabilityProviders.get().refreshDefaultCover() },
        )
    }

    if (showHeightPicker) {
        // The picker starts at the stored bookshelfCoverHeight, or at 120 when that preference is
        // unset.
        NumberPickerDialog(
            title = stringResource(Res.string.bookshelf_cover_height),
            initValue = pref.getInt("bookshelfCoverHeight", 120),
            range = 90..220,
            onDismissRequest = { showHeightPicker = false },
            onConfirm = { value ->
                val newH = value.coerceIn(90, 220)
                pref.putInt("bookshelfCoverHeight", newH)
                screenModel.dispatch(CoverConfigUiEvent.UpdateCoverHeightSummary(
                    summaryFormat.replace("%s", "${newH}dp")
                ))
                FlowBus.with<String>("bookshelfRefresh").tryEmit("")
            },
        )
    }
}

/**
 * Counts the day default covers stored under defaultCover and sends the select-image prompt when
 * there are none, or else the count format filled with their number, so 3 covers gives the format
 * applied to 3.
 */
private fun updateDayCoverSummary(
    screenModel: CoverConfigScreenModel,
    selectImageStr: String,
    coverCountFormat: String,
) {
    val pref = PreferenceProviders.get()
    val defaultCovers = BookCoverShared.listDefaultCovers(
        pref, "defaultCover"
    )
    val summary = if (defaultCovers.isEmpty()) selectImageStr
        else format(coverCountFormat, defaultCovers.size)
    screenModel.dispatch(CoverConfigUiEvent.UpdateDayCoverSummary(summary))
}

/**
 * Works like the day version but reads the defaultCoverDark key, so the two summaries differ only
 * in which stored list they count.
 */
private fun updateNightCoverSummary(
    screenModel: CoverConfigScreenModel,
    selectImageStr: String,
    coverCountFormat: String,
) {
    val pref = PreferenceProviders.get()
    val defaultCovers = BookCoverShared.listDefaultCovers(
        pref, "defaultCoverDark"
    )
    val summary = if (defaultCovers.isEmpty()) selectImageStr
        else format(coverCountFormat, defaultCovers.size)
    screenModel.dispatch(CoverConfigUiEvent.UpdateNightCoverSummary(summary))
}
