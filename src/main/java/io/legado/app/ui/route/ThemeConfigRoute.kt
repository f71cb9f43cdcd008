/*
 * Connects the theme settings screen to stored preferences and to three dialogs. ThemeConfigRoute
 * gets a screen model from the store for this route entry. Most screen clicks become UI events
 * dispatched to that model, and the cover and welcome settings are pushed as routes. Three model
 * callbacks only set local flags, and those flags show the font-scale, source-edit max-line and
 * search-layout dialogs. When a dialog is confirmed, it writes an integer preference and then
 * either asks the event bus to recreate the UI or dispatches a new summary into the model state.
 * SearchLayoutConfigDialog packs a video flag and a column count into one int, using
 * LayoutStyleDropdown to pick the style.
 */
package io.legado.app.ui.route

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.sp
import io.legado.app.data.entities.BookSource
import io.legado.app.help.config.AppConfigProviders
import io.legado.app.help.config.PreferenceProviders
import io.legado.app.ui.compose.component.AlertButton
import io.legado.app.ui.compose.component.AppAlertDialog
import io.legado.app.ui.compose.component.AppDropdownMenu
import io.legado.app.ui.compose.component.AppSlider
import io.legado.app.ui.compose.component.AppTitleBar
import io.legado.app.ui.compose.platform.LocalEventBusProvider
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.config.ThemeConfigScreen
import io.legado.app.ui.config.ThemeConfigScreenModel
import io.legado.app.ui.config.ThemeConfigUiEvent
import io.legado.app.ui.dialog.NumberPickerDialog
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.AppRoute
import io.legado.app.ui.root.PlatformCapabilityProviders
import io.legado.app.ui.root.RouteEntry
import io.legado.app.ui.root.ScreenModelStore
import io.legado.app.utils.format
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.btn_default_s
import legado.ui.generated.resources.cancel
import legado.ui.generated.resources.explore_cols
import legado.ui.generated.resources.explore_item_style
import legado.ui.generated.resources.explore_style
import legado.ui.generated.resources.font_scale
import legado.ui.generated.resources.font_scale_summary
import legado.ui.generated.resources.ic_arrow_drop_down
import legado.ui.generated.resources.ok
import legado.ui.generated.resources.search_layout
import legado.ui.generated.resources.source_edit_max_line_summary
import legado.ui.generated.resources.source_edit_text_max_line
import legado.ui.generated.resources.theme_setting
import legado.ui.generated.resources.unlimited
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringArrayResource
import org.jetbrains.compose.resources.stringResource

@Composable
fun ThemeConfigRoute(entry: RouteEntry, navigator: AppNavigator, screenModelStore: ScreenModelStore) {
    val pref = PreferenceProviders.get()
    val eventBus = LocalEventBusProvider.current
    // Remembered, so the config provider is looked up once and the same instance is reused across
    // recompositions.
    val appConfig = remember { AppConfigProviders.get() }
    // 本地化格式字符串
    val fontScaleFormat = stringResource(Res.string.font_scale_summary)
    val sourceEditMaxLineFormat = stringResource(Res.string.source_edit_max_line_summary)
    val defaultStr = stringResource(Res.string.btn_default_s)
    val titleStr = stringResource(Res.string.theme_setting)
    var showFontScalePicker by remember { mutableStateOf(false) }
    var showSearchLayoutPicker by remember { mutableStateOf(false) }
    var showSourceEditMaxLinePicker by remember { mutableStateOf(false) }
    // The factory lambdas capture this composition's dialog flags, so the model is remembered with
    // them (a theme recreate replaces both). The search layout, font scale and max-line callbacks
    // open dialogs here, the rest the platform's dialogs.
    val screenModel = remember {
        ThemeConfigScreenModel(
            onBookshelfLayout = ShowBookshelfLayoutDialogAction,
            onSearchLayout = {
                showSearchLayoutPicker = true
            },
            onBottomNavConfig = ShowBottomNavConfigDialogAction,
            onThemeList = ShowThemeListDialogAction,
            onCustomizeDayTheme = ShowCustomizeDayThemeDialogAction,
            onCustomizeNightTheme = ShowCustomizeNightThemeDialogAction,
            onFontScale = {
                showFontScalePicker = true
            },
            onSourceEditMaxLine = {
                showSourceEditMaxLinePicker = true
            },
        )
    }
    val state by screenModel.state.collectAsState()
    val density = LocalDensity.current
    // The summary comes from the density's font scale, not from the stored preference. For
    // example, a density scale of 1.2 is formatted into the summary string.
    val fontScaleSummary = fontScaleFormat.format(density.fontScale)
    val sourceEditMaxLineSummary = state.sourceEditMaxLineSummary
    // The Unit key runs this once when the route enters composition. It fills the summary only
    // when the model's summary is still empty, so an existing non-empty summary is kept.
    // Int.MAX_VALUE is shown as "∞". Otherwise the number replaces "%s", so a stored 12 yields the
    // format with "12".
    LaunchedEffect(Unit) {
        if (state.sourceEditMaxLineSummary.isEmpty()) {
            val maxLine = appConfig.sourceEditMaxLine
            val maxLineStr = if (maxLine == Int.MAX_VALUE) "∞" else maxLine.toString()
            screenModel.dispatch(ThemeConfigUiEvent.UpdateSourceEditMaxLineSummary(sourceEditMaxLineFormat.replace("%s", maxLineStr)))
        }
    }
    Column(modifier = Modifier.fillMaxSize()) {
        AppTitleBar(titleStr, { navigator.pop() })
        // The arguments are positional, so their order must match ThemeConfigScreen's parameter
        // order exactly. The launcher-icon flag and the callback that changes the icon both come
        // from the platform capability provider.
        ThemeConfigScreen(
            fontScaleSummary,
            { screenModel.dispatch(ThemeConfigUiEvent.BookshelfLayout) },
            { screenModel.dispatch(ThemeConfigUiEvent.SearchLayout) },
            { navigator.push(AppRoute.CoverConfig) },
            { navigator.push(AppRoute.WelcomeConfig) },
            { screenModel.dispatch(ThemeConfigUiEvent.BottomNavConfig) },
            { screenModel.dispatch(ThemeConfigUiEvent.ThemeList) },
            { screenModel.dispatch(ThemeConfigUiEvent.CustomizeDayTheme) },
            { screenModel.dispatch(ThemeConfigUiEvent.CustomizeNightTheme) },
            { screenModel.dispatch(ThemeConfigUiEvent.FontScale) },
            sourceEditMaxLineSummary,
            { screenModel.dispatch(ThemeConfigUiEvent.SourceEditMaxLine) },
            PlatformCapabilityProviders.get().launcherIconChangeSupported,
            { iconName ->
                PlatformCapabilityProviders.get().changeLauncherIcon(iconName)
            },
        )
    }
    if (showFontScalePicker) {
        // A stored 0 means the default and is shown as 10 in the 8..16 picker. Confirming stores
        // the chosen value, and the neutral button stores 0 again. Both then emit a recreate event
        // so the new scale is applied.
        val currentFontScale = pref.getInt("fontScale", 0).let { if (it == 0) 10 else it }
        val fontScaleTitle = stringResource(Res.string.font_scale)
        NumberPickerDialog(
            title = fontScaleTitle,
            initialValue = currentFontScale,
            range = IntRange(8, 16),
            onConfirm = {
                pref.putInt("fontScale", it)
                eventBus.emitRecreate()
            },
            onDismiss = { showFontScalePicker = false },
            neutralButtonText = defaultStr,
            onNeutral = {
                pref.putInt("fontScale", 0)
                eventBus.emitRecreate()
            }
        )
    }
    if (showSourceEditMaxLinePicker) {
        // The default is Int.MAX_VALUE, meaning no limit.
        val storedMaxLine = pref.getInt("sourceEditMaxLine", Int.MAX_VALUE)
        // Any stored value outside 5..30 opens the picker at Int.MAX_VALUE. This covers the 0
        // written by the neutral button and the default. For example, a stored 0 becomes
        // Int.MAX_VALUE and a stored 12 stays 12.
        val currentMaxLine = if (storedMaxLine in 5..30) storedMaxLine else Int.MAX_VALUE
        val maxLineTitle = stringResource(Res.string.source_edit_text_max_line)
        val unlimited = stringResource(Res.string.unlimited)
        // Confirming stores the picked line count and pushes a freshly formatted summary into the
        // model. The neutral "unlimited" button stores 0, sets the summary to "∞" and clears the
        // flag itself to close the dialog.
        NumberPickerDialog(
            title = maxLineTitle,
            initialValue = currentMaxLine,
            range = IntRange(5, 30),
            onConfirm = {
                pref.putInt("sourceEditMaxLine", it)
                val maxLineStr = if (it == Int.MAX_VALUE) "∞" else it.toString()
                screenModel.dispatch(ThemeConfigUiEvent.UpdateSourceEditMaxLineSummary(sourceEditMaxLineFormat.replace("%s", maxLineStr)))
            },
            onDismiss = { showSourceEditMaxLinePicker = false },
            neutralButtonText = unlimited,
            onNeutral = {
                pref.putInt("sourceEditMaxLine", 0)
                screenModel.dispatch(ThemeConfigUiEvent.UpdateSourceEditMaxLineSummary(sourceEditMaxLineFormat.replace("%s", "∞")))
                showSourceEditMaxLinePicker = false
            }
        )
    }
    if (showSearchLayoutPicker) {
        // The layout is read again inside onConfirm. Only a value that differs from the current
        // config is written and triggers a recreate, so confirming the same layout does nothing.
        val searchLayout = appConfig.searchLayout
        SearchLayoutConfigDialog(
            currentLayout = searchLayout,
            onConfirm = { newLayout ->
                if (appConfig.searchLayout != newLayout) {
                    pref.putInt("searchLayout", newLayout)
                    eventBus.emitRecreate()
                }
            },
            onDismiss = {
                showSearchLayoutPicker = false
            }
        )
    }
}

@Composable
private fun SearchLayoutConfigDialog(
    currentLayout: Int,
    onConfirm: (Int) -> Unit,
    onDismiss: () -> Unit
) {
    val colors = AppTheme.colors
    val styles = stringArrayResource(Res.array.explore_item_style)
    // The initial values are decoded from the packed layout and remembered. Later changes to
    // currentLayout do not reset them while this dialog stays composed.
    var isVideo by remember { mutableStateOf(BookSource.exploreStyleIsVideo(currentLayout)) }
    // Clamped to 0..6 so the starting column count never exceeds the slider's maximum of 6.
    var selectedCols by remember { mutableIntStateOf(BookSource.exploreStyleCols(currentLayout).coerceIn(0, 6)) }
    val title = stringResource(Res.string.search_layout)
    val ok = stringResource(Res.string.ok)
    // Encoding examples: video with 3 columns gives 16 or 3 = 19, and non-video with 6 columns
    // gives 6. Masking with 7 keeps at most three bits, which is enough for the 0..6 range the
    // slider produces.
    AppAlertDialog(
        onDismissRequest = onDismiss,
        title = title,
        confirmButton = AlertButton(ok, onClick = {
            // 第 5 位表示视频样式，低 3 位为列数
            val newLayout = (if (isVideo) 16 else 0) or (selectedCols and 7)
            onConfirm(newLayout)
        }),
        dismissButton = AlertButton(stringResource(Res.string.cancel))
    ) {
        Column(
            modifier = Modifier.padding(
                horizontal = AppTheme.DesignTokens.spacingDefault,
                vertical = AppTheme.DesignTokens.spacingDefault
            )
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = stringResource(Res.string.explore_style),
                    modifier = Modifier.padding(end = AppTheme.DesignTokens.spacingDefault),
                    color = colors.primaryText,
                )
                // Index 1 of the style array means video, and selecting any other index clears the
                // video flag.
                LayoutStyleDropdown(
                    options = styles,
                    selectedIndex = if (isVideo) 1 else 0,
                    onSelect = { idx -> isVideo = idx == 1 },
                )
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = AppTheme.DesignTokens.spacingDefault),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(text = stringResource(Res.string.explore_cols), color = colors.primaryText)
                Box(modifier = Modifier.weight(1f).padding(horizontal = AppTheme.DesignTokens.spacingDefault), contentAlignment = Alignment.Center) {
                    // The slider writes straight into selectedCols, so the number shown beside it
                    // and the value packed on confirm always agree.
                    AppSlider(value = selectedCols, maxValue = 6, onValueChange = { selectedCols = it })
                }
                Text(text = selectedCols.toString(), modifier = Modifier.padding(start = AppTheme.DesignTokens.spacingXs), color = colors.primaryText, fontSize = 16.sp)
            }
        }
    }
}

@Composable
private fun LayoutStyleDropdown(
    options: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
) {
    val colors = AppTheme.colors
    // Local state, so opening the menu is not reported to the caller. Only a chosen index is
    // reported.
    var expanded by remember { mutableStateOf(false) }
    Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
        Row(
            modifier = Modifier.clickable { expanded = true }.padding(horizontal = AppTheme.DesignTokens.spacingXs, vertical = AppTheme.DesignTokens.spacingXs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = if (selectedIndex in options.indices) options[selectedIndex] else "",
                color = colors.primaryText,
                fontSize = 14.sp,
            )
            Icon(
                painter = painterResource(Res.drawable.ic_arrow_drop_down),
                contentDescription = null,
                tint = colors.secondaryText,
            )
        }
        AppDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Each item closes the menu first and then reports its position, which the caller maps
            // to the video flag.
            options.forEachIndexed { index, label ->
                DropdownMenuItem(onClick = { expanded = false; onSelect(index) }) {
                    Text(text = label, color = colors.primaryText)
                }
            }
        }
    }
}
