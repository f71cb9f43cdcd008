/*
 * The welcome screen settings: the day and night images shown at start and how long they show.
 */
package io.legado.app.ui.config

import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.root.ScreenModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * The show time starts at 600. A null image means none is chosen for that mode.
 */
data class WelcomeConfigUiState(val welcomeShowTime: Int = 600, val welcomeImage: String? = null, val welcomeImageDark: String? = null)

/**
 * Update replaces the whole state. The other events each change a single field.
 */
sealed interface WelcomeConfigUiEvent {
    data class Update(val state: WelcomeConfigUiState) : WelcomeConfigUiEvent
    data class ImagePicked(val isNight: Boolean, val path: String) : WelcomeConfigUiEvent
    data class ImageCleared(val isNight: Boolean) : WelcomeConfigUiEvent
    data class ShowTimeChange(val time: Int) : WelcomeConfigUiEvent
}

/**
 * Holds no preferences itself. The route fills it through Update and then reports picks, clears
 * and time changes.
 */
class WelcomeConfigScreenModel : ScreenModel {
    private val _state = MutableStateFlow(WelcomeConfigUiState())
    val state: StateFlow<WelcomeConfigUiState> = _state

    /**
     * isNight picks the dark image field. For example, ImageCleared(true) sets welcomeImageDark to
     * null and keeps welcomeImage.
     */
    fun dispatch(event: WelcomeConfigUiEvent) = _state.update {
        when (event) {
            is WelcomeConfigUiEvent.Update -> event.state
            is WelcomeConfigUiEvent.ImagePicked -> if (event.isNight) it.copy(welcomeImageDark = event.path) else it.copy(welcomeImage = event.path)
            is WelcomeConfigUiEvent.ImageCleared -> if (event.isNight) it.copy(welcomeImageDark = null) else it.copy(welcomeImage = null)
            is WelcomeConfigUiEvent.ShowTimeChange -> it.copy(welcomeShowTime = event.time)
        }
    }
}

/**
 * Stateless page. The Boolean passed to onSelectImage and onClearImage is true for the night
 * image.
 */
@Composable
fun WelcomeConfigScreen(
    onSetTimeClick: () -> Unit,
    onSelectImage: (Boolean) -> Unit,
    onClearImage: (Boolean) -> Unit,
    setTimeSummary: String,
    welcomeLightSummary: String,
    welcomeDarkSummary: String,
) = ConfigColumn {
    ConfigItem("Show time", setTimeSummary, onSetTimeClick)
    // Builds one row for day and then one for night. Clicking the row picks an image, and the
    // trailing button clears that same mode's image.
    listOf(false to welcomeLightSummary, true to welcomeDarkSummary).forEach { (night, summary) ->
        ConfigItem(if (night) "Night image" else "Day image", summary, { onSelectImage(night) }) {
            IconButton({ onClearImage(night) }) { Icon(Icons.Filled.Close, "Clear", tint = AppTheme.colors.secondaryText) }
        }
    }
}
