/*
 * The theme settings page. Its model turns clicks into the callbacks the route gave it and keeps
 * the source-edit max-line summary.
 */
package io.legado.app.ui.config

import androidx.compose.runtime.Composable
import io.legado.app.ui.root.ScreenModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * The object events each map to one route callback. Only the data class carries a value.
 */
sealed interface ThemeConfigUiEvent {
    data object BookshelfLayout : ThemeConfigUiEvent
    data object SearchLayout : ThemeConfigUiEvent
    data object BottomNavConfig : ThemeConfigUiEvent
    data object ThemeList : ThemeConfigUiEvent
    data object CustomizeDayTheme : ThemeConfigUiEvent
    data object CustomizeNightTheme : ThemeConfigUiEvent
    data object FontScale : ThemeConfigUiEvent
    data object SourceEditMaxLine : ThemeConfigUiEvent
    data class UpdateSourceEditMaxLineSummary(val summary: String) : ThemeConfigUiEvent
}

/**
 * Holds only the summary under the source editor max lines row, and it is empty until updated.
 */
data class ThemeConfigUiState(val sourceEditMaxLineSummary: String = "")

/**
 * The route supplies every action as a callback, and the model just forwards clicks to them.
 */
class ThemeConfigScreenModel(
    private val onBookshelfLayout: () -> Unit,
    private val onSearchLayout: () -> Unit,
    private val onBottomNavConfig: () -> Unit,
    private val onThemeList: () -> Unit,
    private val onCustomizeDayTheme: () -> Unit,
    private val onCustomizeNightTheme: () -> Unit,
    private val onFontScale: () -> Unit,
    private val onSourceEditMaxLine: () -> Unit,
) : ScreenModel {
    private val _state = MutableStateFlow(ThemeConfigUiState())
    val state: StateFlow<ThemeConfigUiState> = _state

    /**
     * Every branch except the last calls its callback. Only UpdateSourceEditMaxLineSummary changes
     * the state.
     */
    fun dispatch(event: ThemeConfigUiEvent) = when (event) {
        ThemeConfigUiEvent.BookshelfLayout -> onBookshelfLayout()
        ThemeConfigUiEvent.SearchLayout -> onSearchLayout()
        ThemeConfigUiEvent.BottomNavConfig -> onBottomNavConfig()
        ThemeConfigUiEvent.ThemeList -> onThemeList()
        ThemeConfigUiEvent.CustomizeDayTheme -> onCustomizeDayTheme()
        ThemeConfigUiEvent.CustomizeNightTheme -> onCustomizeNightTheme()
        ThemeConfigUiEvent.FontScale -> onFontScale()
        ThemeConfigUiEvent.SourceEditMaxLine -> onSourceEditMaxLine()
        is ThemeConfigUiEvent.UpdateSourceEditMaxLineSummary -> _state.update { it.copy(sourceEditMaxLineSummary = event.summary) }
    }
}

/**
 * Stateless page. The cover, welcome and launcher icon entries call their callbacks directly,
 * because the model has no events for them.
 */
@Composable
fun ThemeConfigScreen(
    fontScaleSummary: String,
    onBookshelfLayout: () -> Unit,
    onSearchLayout: () -> Unit,
    onCoverConfig: () -> Unit,
    onWelcomeConfig: () -> Unit,
    onBottomNavConfig: () -> Unit,
    onThemeList: () -> Unit,
    onCustomizeDayTheme: () -> Unit,
    onCustomizeNightTheme: () -> Unit,
    onFontScale: () -> Unit,
    sourceEditMaxLineSummary: String,
    onSourceEditMaxLine: () -> Unit,
    launcherIconChangeSupported: Boolean,
    onChangeLauncherIcon: (String) -> Unit,
) = ConfigColumn {
    ConfigCategory("Theme")
    ConfigItem("Theme list", "Apply, edit or add a saved theme", onThemeList)
    ConfigItem("Customize day theme", null, onCustomizeDayTheme)
    ConfigItem("Customize night theme", null, onCustomizeNightTheme)
    ConfigItem("Font scale", fontScaleSummary, onFontScale)
    ConfigCategory("Layout")
    ConfigItem("Bookshelf layout", null, onBookshelfLayout)
    ConfigItem("Search result layout", null, onSearchLayout)
    ConfigItem("Bottom navigation", null, onBottomNavConfig)
    ConfigItem("Source editor max lines", sourceEditMaxLineSummary, onSourceEditMaxLine)
    ConfigCategory("Images")
    ConfigItem("Cover settings", "Default covers and cover height", onCoverConfig)
    ConfigItem("Welcome screen", "Image shown at start", onWelcomeConfig)
    // The row appears only when the platform supports changing the launcher icon, and it always
    // passes "default".
    if (launcherIconChangeSupported) ConfigItem("Launcher icon", null, { onChangeLauncherIcon("default") })
}
