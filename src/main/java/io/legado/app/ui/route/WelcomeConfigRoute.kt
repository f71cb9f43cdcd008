/*
 * Builds the welcome-screen settings page: it seeds a screen model from stored preferences, draws
 * the title bar and settings screen from that model's state, and handles image picking, image
 * clearing and the show-time dialog. Each user action writes the preference first and then
 * dispatches a matching event, so the displayed state follows the stored value. File work runs on
 * the IO dispatcher inside a coroutine scope tied to this composition.
 */
package io.legado.app.ui.route

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import io.legado.app.help.config.AppConfigRanges
import io.legado.app.help.config.PreferenceProviders
import io.legado.app.help.config.resolveImagePath
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.model.deleteImageIfUnreferenced
import io.legado.app.ui.compose.component.AppTitleBar
import io.legado.app.ui.config.WelcomeConfigScreen
import io.legado.app.ui.config.WelcomeConfigScreenModel
import io.legado.app.ui.config.WelcomeConfigUiEvent
import io.legado.app.ui.config.WelcomeConfigUiState
import io.legado.app.ui.dialog.NumberPickerDialog
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.FileFilter
import io.legado.app.ui.root.PlatformServiceProviders
import io.legado.app.ui.root.RouteEntry
import io.legado.app.ui.root.ScreenModelStore

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import legado.ui.generated.resources.Res
import legado.ui.generated.resources.select_image
import legado.ui.generated.resources.welcome_show_time
import legado.ui.generated.resources.welcome_style

import org.jetbrains.compose.resources.stringResource

@Composable
fun WelcomeConfigRoute(
    entry: RouteEntry,
    navigator: AppNavigator,
    screenModelStore: ScreenModelStore
) {
    val pref = PreferenceProviders.get()
    val scope = rememberCoroutineScope()
    val selectImageTitle = stringResource(Res.string.select_image)
    val title = stringResource(Res.string.welcome_style)
    // The builder supplies the model's starting state from preferences, with a show time of 600
    // when none is stored and null image paths when unset.
    val screenModel = screenModelStore.getOrCreateTyped<WelcomeConfigScreenModel>(entry) {
        WelcomeConfigScreenModel().apply {
            dispatch(
                WelcomeConfigUiEvent.Update(
                    WelcomeConfigUiState(
                        welcomeShowTime = pref.getInt("welcomeShowTime", 600),
                        welcomeImage = pref.getStringOrNull("welcomeImagePath"),
                        welcomeImageDark = pref.getStringOrNull("welcomeImagePathDark"),
                    )
                )
            )
        }
    }
    // Collecting the model's state means every dispatched event recomposes the summaries and the
    // dialog's current value.
    val state by screenModel.state.collectAsState()
    var showTimeDialog by remember { mutableStateOf(false) }

    // A cancelled pick yields null and ends the coroutine with nothing stored or dispatched.
    fun pickImage(isNight: Boolean) {
        scope.launch {
            val rawPath = withContext(ioDispatcher) {
                PlatformServiceProviders.get().files.pickFile(FileFilter.images)
            } ?: return@launch
            // Light and dark images use separate keys, and isNight true selects the dark one.
            val prefKey = if (isNight) "welcomeImagePathDark" else "welcomeImagePath"
            val resolvedPath = withContext(ioDispatcher) {
                val files = PlatformServiceProviders.get().files
                // Processing receives the currently stored path for the same mode. If it returns
                // null, the raw picked path is stored instead and the picked copy is not
                // discarded.
                val newPath = files.processWelcomeImage(
                    rawPath,
                    pref.getStringOrNull(prefKey),
                    isNight
                )
                // the picked copy is no longer needed once it has been processed
                if (newPath != null) {
                    files.discardPickedFile(rawPath)
                }
                newPath
            } ?: rawPath
            // The preference is written before the event, so both the stored value and the UI end
            // on resolvedPath.
            pref.putString(prefKey, resolvedPath)
            screenModel.dispatch(
                WelcomeConfigUiEvent.ImagePicked(
                    isNight = isNight,
                    path = resolvedPath
                )
            )
        }
    }

    // The path comes from the UI state, and a null or blank path returns early with no preference
    // write or deletion.
    fun clearImage(isNight: Boolean) {
        val prefKey = if (isNight) "welcomeImagePathDark" else "welcomeImagePath"
        val currentPath = if (isNight) state.welcomeImageDark else state.welcomeImage
        if (currentPath.isNullOrBlank()) return
        // The key is nulled and the UI cleared right away. Deletion follows in the background and
        // only runs when resolveImagePath gives a non-null path.
        pref.putString(prefKey, null)
        screenModel.dispatch(WelcomeConfigUiEvent.ImageCleared(isNight))
        // delete the old image file unless something else still references it
        scope.launch {
            withContext(ioDispatcher) {
                resolveImagePath(currentPath)?.let {
                    deleteImageIfUnreferenced(it, isImage = true, oldKeyForReuse = prefKey)
                }
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        AppTitleBar(title = title, onBackClick = { navigator.pop() })
        // Each image summary falls back to the select_image text when its path is null or blank.
        // The time summary adds an ms suffix, so 600 shows as "600ms".
        WelcomeConfigScreen(
            onSetTimeClick = { showTimeDialog = true },
            onSelectImage = { isNight -> pickImage(isNight) },
            onClearImage = { isNight -> clearImage(isNight) },
            setTimeSummary = "${state.welcomeShowTime}ms",
            welcomeLightSummary = state.welcomeImage.orEmpty().ifBlank { selectImageTitle },
            welcomeDarkSummary = state.welcomeImageDark.orEmpty().ifBlank { selectImageTitle },
        )
    }

    // Confirming stores the value under welcomeShowTime, dispatches ShowTimeChange and closes the
    // dialog. Dismissing only closes it, leaving the preference unchanged. Allowed values come
    // from AppConfigRanges.welcomeShowTime.
    if (showTimeDialog) {
        NumberPickerDialog(
            title = stringResource(Res.string.welcome_show_time),
            value = state.welcomeShowTime,
            range = AppConfigRanges.welcomeShowTime,
            onConfirm = {
                pref.putInt("welcomeShowTime", it)
                screenModel.dispatch(WelcomeConfigUiEvent.ShowTimeChange(it))
                showTimeDialog = false
            },
            onDismissRequest = { showTimeDialog = false }
        )
    }
}
