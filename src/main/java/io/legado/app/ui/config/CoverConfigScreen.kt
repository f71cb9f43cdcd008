/*
 * The cover settings page (default covers, cover height) and the default cover gallery overlay.
 */
package io.legado.app.ui.config

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import io.legado.app.help.config.PreferenceProviders
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.model.BookCoverShared
import io.legado.app.model.addDefaultCover
import io.legado.app.model.removeDefaultCover
import io.legado.app.ui.compose.component.AppDialog
import io.legado.app.ui.compose.component.DialogTitleBar
import io.legado.app.ui.compose.component.appDialogSize
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.AppOverlay
import io.legado.app.ui.root.FileFilter
import io.legado.app.ui.root.PlatformServiceProviders
import io.legado.app.ui.root.ScreenModel
import io.legado.app.ui.root.decodeImageBitmap
import io.legado.app.utils.FlowBus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Each event replaces exactly one summary string in the state.
 */
sealed interface CoverConfigUiEvent {
    data class UpdateCoverHeightSummary(val summary: String) : CoverConfigUiEvent
    data class UpdateDayCoverSummary(val summary: String) : CoverConfigUiEvent
    data class UpdateNightCoverSummary(val summary: String) : CoverConfigUiEvent
}

/**
 * All summaries start empty, so ConfigItem shows only the titles until the matching update events
 * arrive.
 */
data class CoverConfigUiState(val coverHeightSummary: String = "", val dayCoverSummary: String = "", val nightCoverSummary: String = "")

/**
 * The model holds text only and reads no preferences. Its summaries come from whoever dispatches
 * the events.
 */
class CoverConfigScreenModel : ScreenModel {
    private val _state = MutableStateFlow(CoverConfigUiState())
    val state: StateFlow<CoverConfigUiState> = _state

    /**
     * MutableStateFlow.update applies the copy against the current value, so two dispatches that
     * set different summaries do not overwrite each other.
     */
    fun dispatch(event: CoverConfigUiEvent) = _state.update {
        when (event) {
            is CoverConfigUiEvent.UpdateCoverHeightSummary -> it.copy(coverHeightSummary = event.summary)
            is CoverConfigUiEvent.UpdateDayCoverSummary -> it.copy(dayCoverSummary = event.summary)
            is CoverConfigUiEvent.UpdateNightCoverSummary -> it.copy(nightCoverSummary = event.summary)
        }
    }
}

/**
 * Stateless page: all summaries are passed in. onSelectImage receives false for the day cover and
 * true for the night cover, matching the gallery payload where "true" means night.
 */
@Composable
fun CoverConfigScreen(
    onSelectImage: (Boolean) -> Unit,
    onSetCoverHeight: () -> Unit,
    coverHeightSummary: String,
    dayCoverSummary: String,
    nightCoverSummary: String,
    onRefreshDefaultCover: () -> Unit,
) = ConfigColumn {
    ConfigItem("Default cover (day)", dayCoverSummary, { onSelectImage(false) })
    ConfigItem("Default cover (night)", nightCoverSummary, { onSelectImage(true) })
    ConfigItem("Cover height", coverHeightSummary, onSetCoverHeight)
    ConfigItem("Refresh default covers", "Redraw the covers of books without one", onRefreshDefaultCover)
}

/** Payload "true" for the night covers. */
@Composable
fun DefaultCoverGalleryOverlayContent(overlay: AppOverlay.Dialog, navigator: AppNavigator) {
    val prefs = PreferenceProviders.get()
    // A payload of exactly "true" selects the night key. Any other payload, null included, selects
    // the day key.
    val key = if (overlay.payload == "true") "defaultCoverDark" else "defaultCover"
    // tick is only a reload counter. Because covers is remembered with tick as its key,
    // incrementing tick makes the list be read again from the preferences.
    var tick by remember { mutableIntStateOf(0) }
    val covers = remember(tick) { BookCoverShared.listDefaultCovers(prefs, key) }
    // Called after every add or remove. It reloads this dialog's list and emits the key on the
    // "defaultCoverChanged" bus, so listeners learn whether the day or the night covers changed.
    fun changed() {
        tick++
        FlowBus.with<String>("defaultCoverChanged").tryEmit(key)
    }
    val close: () -> Unit = { navigator.dismissOverlay(overlay.key) }
    AppDialog(onDismissRequest = close) {
        Surface(Modifier.appDialogSize(), AppTheme.DesignTokens.shapeDefault, AppTheme.colors.fillet) {
            Column {
                // The title follows the key chosen from the payload, not the payload itself.
                DialogTitleBar(if (key == "defaultCover") "Default covers (day)" else "Default covers (night)", onClose = close) {
                    IconButton({
                        // pickFile gives null when no file is chosen. In that case nothing is
                        // added and the list is not reloaded.
                        PlatformServiceProviders.get().files.pickFile(FileFilter.images)?.let {
                            addDefaultCover(prefs, key, it); changed()
                        }
                    }) { Icon(Icons.Filled.Add, "Add", tint = AppTheme.colors.primaryText) }
                }
                // The hint appears above the row, which is then empty.
                if (covers.isEmpty()) Text("No default cover yet: add images with +", Modifier.padding(16.dp), AppTheme.colors.secondaryText)
                LazyRow(Modifier.padding(AppTheme.DesignTokens.spacingDefault)) {
                    items(covers) { path ->
                        Column(Modifier.padding(4.dp)) {
                            // The value starts as null and is keyed on path, so each cover is
                            // decoded once per path on ioDispatcher, off the main thread.
                            // runCatching turns a missing or undecodable file into null.
                            val img by produceState<androidx.compose.ui.graphics.ImageBitmap?>(null, path) {
                                value = withContext(ioDispatcher) { runCatching { decodeImageBitmap(File(path).readBytes()) }.getOrNull() }
                            }
                            // While the image is null (still loading or unreadable), the cell
                            // shows only its delete button. Loaded images are cropped to a fixed
                            // 90 by 120 dp cell.
                            img?.let { Image(it, null, Modifier.width(90.dp).height(120.dp), contentScale = ContentScale.Crop) }
                            Row {
                                // Removing a cover goes through changed(), like adding one, so the
                                // list reloads and the bus is notified.
                                IconButton({ removeDefaultCover(prefs, key, path); changed() }) {
                                    Icon(Icons.Filled.Delete, "Delete", tint = AppTheme.colors.secondaryText)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
