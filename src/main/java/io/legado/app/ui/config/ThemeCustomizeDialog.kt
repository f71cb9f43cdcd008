/*
 * Shows a Compose dialog that edits a theme's accent, background and navigation-bar colors. It can
 * write them straight into the day or night preference keys, replace an entry in the theme config
 * list, or append a new entry. The mode and index produce an Init snapshot once, and that snapshot
 * seeds the mutable state that the color rows, the picker and the day/night radios then change.
 * The OK button routes to one of three save functions by mode, and each ends with onDismiss. The
 * private helpers read stored colors and fall back to the built-in day or night theme when a value
 * is unset or cannot be parsed.
 */
package io.legado.app.ui.config

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.legado.app.constant.AppLog
import io.legado.app.help.config.AppConfigProviders
import io.legado.app.help.config.PreferenceProvider
import io.legado.app.help.config.PreferenceProviders
import io.legado.app.help.config.ThemeConfigData
import io.legado.app.help.config.ThemeConfigProviders
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.model.commitBackgroundImage
import io.legado.app.ui.compose.component.AppDialog
import io.legado.app.ui.compose.component.AppDialogSizes
import io.legado.app.ui.compose.component.AppRadioButton
import io.legado.app.ui.compose.component.AppSlider
import io.legado.app.ui.compose.component.AppTextButton
import io.legado.app.ui.compose.component.AppUnderlineTextField
import io.legado.app.ui.compose.component.DialogTitleBar
import io.legado.app.ui.compose.component.appDialogSize
import io.legado.app.ui.compose.component.listItemFocus
import io.legado.app.ui.compose.platform.LocalEventBusProvider
import io.legado.app.ui.compose.preference.ColorPickerDialog
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.utils.ColorUtils
import io.legado.app.utils.FlowBus
import io.legado.app.utils.getHexString
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.accent
import legado.ui.generated.resources.background_color
import legado.ui.generated.resources.background_image
import legado.ui.generated.resources.background_image_blurring
import legado.ui.generated.resources.bg_image_import_failed
import legado.ui.generated.resources.cancel
import legado.ui.generated.resources.customize_day_theme
import legado.ui.generated.resources.customize_night_theme
import legado.ui.generated.resources.day
import legado.ui.generated.resources.day_background_too_dark
import legado.ui.generated.resources.navbar_color
import legado.ui.generated.resources.night
import legado.ui.generated.resources.night_background_too_light
import legado.ui.generated.resources.new_theme
import legado.ui.generated.resources.ok
import legado.ui.generated.resources.select_image
import legado.ui.generated.resources.theme_customize_title
import legado.ui.generated.resources.theme_name
import org.jetbrains.compose.resources.stringResource

/** 自定义主题配色对话框。[mode]：0 编辑当前自定义配色，1 编辑第 [configIndex] 个主题配置，其它值新建主题配置。 */
@Composable
fun ThemeCustomizeDialog(
    onDismiss: () -> Unit,
    onToast: (String) -> Unit,
    mode: Int,
    configIndex: Int = -1,
    initIsNight: Boolean = false,
) {
    // Providers are held with remember, so recompositions reuse the same instances.
    val prefs = remember { PreferenceProviders.get() }
    val appConfig = remember { AppConfigProviders.get() }
    val eventBus = LocalEventBusProvider.current
    val colors = AppTheme.colors
    // Recomputed only when mode, configIndex or initIsNight changes. It is null only in mode 1
    // when configIndex lies outside the config list, for example index 5 when three configs are
    // saved.
    val initial = remember(mode, configIndex, initIsNight) {
        when (mode) {
            0 -> {
                // Destructures the Triple from readCustomColors. The theme name stays empty
                // because this mode never shows the name field.
                val (a, b, bb) = readCustomColors(prefs, initIsNight)
                Init(initIsNight, a, b, bb, "")
            }
            1 -> {
                // Mode 1 reads the live config list to find the entry being edited.
                val cfg = ThemeConfigProviders.get().getConfigList()
                if (configIndex in cfg.indices) {
                    val c = cfg[configIndex]
                    // The night flag comes from the stored config rather than initIsNight, and any
                    // hex string that fails to parse becomes 0.
                    Init(c.isNightTheme, parseColor(c.accentColor), parseColor(c.backgroundColor), parseColor(c.bottomBackground), c.themeName)
                } else null
            }
            else -> { val (a, b, bb) = defaultColors(initIsNight); Init(initIsNight, a, b, bb, "") }
        }
    }
    // An invalid index closes the dialog from a LaunchedEffect, so onDismiss runs as a side effect
    // rather than during composition. Returning early skips every remember below, so nothing else
    // is built.
    if (initial == null) { LaunchedEffect(Unit) { onDismiss() }; return }

    // These states are seeded from initial once. Because these remember calls take no keys, a
    // later change to initial does not reset them.
    var isNight by remember { mutableStateOf(initial.isNight) }
    var accent by remember { mutableIntStateOf(initial.accent) }
    var bg by remember { mutableIntStateOf(initial.bg) }
    var bbg by remember { mutableIntStateOf(initial.bbg) }
    var themeName by remember { mutableStateOf(initial.themeName) }
    // Only mode 0 loads the stored image path, using the day or night key, and a blank stored
    // string counts as no image. The keys on mode and initIsNight make a change to either reload
    // the path.
    var bgImagePath by remember(mode, initIsNight) {
        mutableStateOf(
            if (mode == 0) prefs.getStringOrNull(if (initIsNight) "backgroundImageNight" else "backgroundImage")?.takeIf { it.isNotBlank() } else null,
        )
    }
    // In mode 0 the blur is read from the preference for the chosen variant; in every other mode
    // it starts at 0.
    var bgBlur by remember(mode, initIsNight) {
        mutableIntStateOf(if (mode == 0) prefs.getInt(if (initIsNight) "backgroundImageNightBlurring" else "backgroundImageBlurring", 0) else 0)
    }
    /** which picker is open: 1 accent / 2 background / 3 navbar */
    var pickerDialogId by remember { mutableStateOf<Int?>(null) }

    // Strings are resolved here in composable scope because the plain local functions below, which
    // raise the toasts, cannot call stringResource.
    val toastThemeName = stringResource(Res.string.theme_name)
    val toastDayDark = stringResource(Res.string.day_background_too_dark)
    val toastNightLight = stringResource(Res.string.night_background_too_light)
    // This scope is tied to the composition, so the image-picking coroutine launched from it is
    // cancelled when the dialog leaves composition.
    val scope = rememberCoroutineScope()
    val toastBgImportFailed = stringResource(Res.string.bg_image_import_failed)

    fun notifyConfigChanged() {
        // Posts an empty string on the themeConfigChanged channel. Only the two config-list save
        // paths call this.
        FlowBus.with<String>("themeConfigChanged").tryEmit("")
    }

    // A tap on the radio that is already selected does nothing. Mode 0 reloads the colors, image
    // path and blur saved for the new variant, which discards unsaved edits. Mode 2 resets to the
    // built-in defaults for that variant. Any other mode only flips the flag and keeps the current
    // colors.
    fun switchIsNight(newNight: Boolean) {
        if (newNight == isNight) return
        isNight = newNight
        when (mode) {
            0 -> {
                // isNight was already updated on the line above, so this reads the new variant's
                // keys.
                val (a, b, bb) = readCustomColors(prefs, isNight)
                accent = a; bg = b; bbg = bb
                bgImagePath = prefs.getStringOrNull(if (isNight) "backgroundImageNight" else "backgroundImage")?.takeIf { it.isNotBlank() }
                bgBlur = prefs.getInt(if (isNight) "backgroundImageNightBlurring" else "backgroundImageBlurring", 0)
            }
            2 -> { val (a, b, bb) = defaultColors(isNight); accent = a; bg = b; bbg = bb }
        }
    }

    // Requires day backgrounds to be light and night backgrounds to be dark, as judged by
    // ColorUtils.isColorLight. On a mismatch it shows the matching toast and returns false, so the
    // caller keeps the old color.
    fun checkBgColor(color: Int): Boolean {
        if (!isNight && !ColorUtils.isColorLight(color)) { onToast(toastDayDark); return false }
        if (isNight && ColorUtils.isColorLight(color)) { onToast(toastNightLight); return false }
        return true
    }

    fun onColorSelected(dialogId: Int, color: Int) {
        // Every picked color passes through ColorUtils.withAlpha with 1f. Only the background
        // choice (id 2) is validated; accent and navbar colors are accepted as they are.
        val c = ColorUtils.withAlpha(color, 1f)
        when (dialogId) {
            1 -> accent = c
            2 -> if (checkBgColor(c)) bg = c
            3 -> bbg = c
        }
    }

    suspend fun pickBgImage() {
        // Both the source selection and the import run on ioDispatcher. A null source ends
        // quietly, while a null import result shows the failure toast. The current blur is passed
        // along with the path.
        val src = withContext(ioDispatcher) { selectSourcePath() } ?: return
        val saved = withContext(ioDispatcher) { importBgImage(src, isNight, prefs, bgBlur) }
        if (saved != null) {
            bgImagePath = saved
            // A recreate is requested only when the edited variant is the one the app is currently
            // showing.
            if (appConfig.isNightTheme == isNight) eventBus.emitRecreate()
        } else onToast(toastBgImportFailed)
    }

    // Writes bg to both the primary and background keys of the edited variant, then commits the
    // image and blur. The theme mode is applied only when that variant is the live one.
    fun saveToPrefs() {
        if (isNight) {
            prefs.putInt("colorPrimaryNight", bg)
            prefs.putInt("colorAccentNight", accent)
            prefs.putInt("colorBackgroundNight", bg)
            prefs.putInt("colorBottomBackgroundNight", bbg)
        } else {
            prefs.putInt("colorPrimary", bg)
            prefs.putInt("colorAccent", accent)
            prefs.putInt("colorBackground", bg)
            prefs.putInt("colorBottomBackground", bbg)
        }
        // A failing image commit is logged and swallowed, so the colors already written stay saved
        // and the dialog still closes.
        runCatching { commitBackgroundImage(prefs, isNight, bgImagePath, bgBlur) }.onFailure { AppLog.put("提交主题背景图失败\n${it.message}", it) }
        if (appConfig.isNightTheme == isNight) ThemeConfigProviders.get().applyThemeMode()
        onDismiss()
    }

    // A blank or whitespace-only name shows a toast and leaves the dialog open. The list is read
    // again, so an index that no longer exists just closes the dialog without writing.
    fun saveToConfig() {
        val name = themeName.trim()
        if (name.isEmpty()) { onToast(toastThemeName); return }
        val cfg = ThemeConfigProviders.get().getConfigList()
        if (configIndex !in cfg.indices) { onDismiss(); return }
        // The night flag follows the radio selection. Each color is
        // written as "#" plus getHexString of its int, and bg fills both the primary and the
        // background slots.
        ThemeConfigProviders.get().replaceConfig(
            configIndex,
            ThemeConfigData(
                name,
                isNight,
                "#${getHexString(bg)}", "#${getHexString(accent)}", "#${getHexString(bg)}", "#${getHexString(bbg)}",
            ),
        )
        notifyConfigChanged(); onDismiss()
    }

    // Uses the same name check as saveToConfig, but appends a new entry whose night flag follows
    // the radio selection.
    fun saveAsNewConfig() {
        val name = themeName.trim()
        if (name.isEmpty()) { onToast(toastThemeName); return }
        ThemeConfigProviders.get().addConfig(
            ThemeConfigData(name, isNight, "#${getHexString(bg)}", "#${getHexString(accent)}", "#${getHexString(bg)}", "#${getHexString(bbg)}"),
        )
        notifyConfigChanged(); onDismiss()
    }

    // In mode 0 the title follows isNight. Mode 1 and every value other than 0 and 2 share the
    // generic title.
    val titleText = stringResource(
        when (mode) {
            0 -> if (isNight) Res.string.customize_night_theme else Res.string.customize_day_theme
            2 -> Res.string.new_theme
            else -> Res.string.theme_customize_title
        },
    )
    // The outside dismiss, the title bar close button and the cancel button all call the same
    // onDismiss, so none of them saves anything.
    AppDialog(onDismiss, AppDialogSizes.properties()) {
        Surface(
            modifier = Modifier.appDialogSize(),
            shape = AppTheme.DesignTokens.shapeDefault,
            color = colors.fillet,
        ) {
            Column(Modifier.fillMaxWidth()) {
                DialogTitleBar(
                    title = titleText,
                    onCloseClick = onDismiss,
                )
                // The weighted column takes the height left under the title bar and scrolls. When
                // the dialog is short, the content, buttons included, scrolls inside it.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = AppTheme.DesignTokens.spacingDefault),
                ) {
                    // The name field and the day/night radios appear only in the config modes.
                    // Mode 0 edits the variant fixed by initIsNight.
                    if (mode != 0) {
                        AppUnderlineTextField(
                            value = themeName,
                            onValueChange = { themeName = it },
                            label = stringResource(Res.string.theme_name),
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                        )
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                            ModeRadio(stringResource(Res.string.day), !isNight, Modifier.weight(1f)) { switchIsNight(false) }
                            ModeRadio(stringResource(Res.string.night), isNight, Modifier.weight(1f)) { switchIsNight(true) }
                        }
                    }
                    // rows
                    ColorRow(stringResource(Res.string.accent), accent) { pickerDialogId = 1 }
                    // Each row opens the shared ColorPickerDialog by setting pickerDialogId. The
                    // ids 1, 2 and 3 map to accent, background and navbar, both in onColorSelected
                    // and in the picker's initial color.
                    ColorRow(stringResource(Res.string.background_color), bg) { pickerDialogId = 2 }
                    ColorRow(stringResource(Res.string.navbar_color), bbg) { pickerDialogId = 3 }
                    // The background image and blur rows exist only in mode 0, because only
                    // saveToPrefs commits them.
                    if (mode == 0) {
                        // A tap anywhere in the row launches pickBgImage on the remembered scope,
                        // so the IO work stays off composition.
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = AppTheme.DesignTokens.viewHeightXl)
                                .clickable(onClick = { scope.launch { pickBgImage() } }),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = stringResource(Res.string.background_image),
                                color = AppTheme.colors.primaryText,
                                fontSize = 15.sp,
                                modifier = Modifier.weight(1f),
                            )
                            // StartEllipsis trims the start of a long path, so the end of the path
                            // stays visible within 180dp.
                            Text(
                                text = bgImagePath ?: stringResource(Res.string.select_image),
                                color = AppTheme.colors.secondaryText,
                                fontSize = 13.sp,
                                overflow = TextOverflow.StartEllipsis,
                                maxLines = 1,
                                modifier = Modifier.widthIn(max = 180.dp),
                            )
                            if (bgImagePath != null) {
                                // Clearing resets only the local state. The stored image changes
                                // only when OK calls saveToPrefs.
                                IconButton(onClick = { bgImagePath = null }) {
                                    Icon(Icons.Default.Close, contentDescription = null)
                                }
                            }
                        }
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                text = stringResource(Res.string.background_image_blurring),
                                color = AppTheme.colors.primaryText,
                                fontSize = 15.sp,
                            )
                            // blur radius 0..25
                            AppSlider(
                                bgBlur,
                                25,
                                { bgBlur = it },
                                Modifier
                                    .weight(1f)
                                    .padding(start = AppTheme.DesignTokens.spacingDefault),
                            )
                            // The 32dp minimum width keeps the label's width steady as the value
                            // goes from one digit to two.
                            Text(
                                text = bgBlur.toString(),
                                color = AppTheme.colors.primaryText,
                                fontSize = 15.sp,
                                textAlign = TextAlign.End,
                                modifier = Modifier.widthIn(min = 32.dp),
                            )
                        }
                    }
                    // buttons
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Spacer(Modifier.weight(1f))
                        AppTextButton(stringResource(Res.string.cancel), onClick = onDismiss)
                        Spacer(Modifier.width(AppTheme.DesignTokens.spacingDefault))
                        // OK dispatches on mode: 0 saves to preferences, 1 replaces the entry at
                        // configIndex, and every other value appends a new config.
                        AppTextButton(stringResource(Res.string.ok), onClick = {
                            when (mode) {
                                0 -> saveToPrefs()
                                1 -> saveToConfig()
                                else -> saveAsNewConfig()
                            }
                        })
                    }
                }
            }
        }
    }

    // The picker is composed after AppDialog and outside it, whenever an id is set. Its own
    // dismiss clears the id, and its initial color comes from the state that matches the id.
    pickerDialogId?.let { dialogId ->
        ColorPickerDialog(
            initialColor = when (dialogId) { 1 -> accent; 2 -> bg; else -> bbg },
            title = when (dialogId) { 1 -> stringResource(Res.string.accent); 2 -> stringResource(Res.string.background_color); else -> stringResource(Res.string.navbar_color) },
            onDismiss = { pickerDialogId = null },
            onColorSelected = { color -> onColorSelected(dialogId, color) },
        )
    }
}

/**
 * Holds the starting values computed for one mode, index and night flag, and is used only to seed
 * the editable state.
 */
private data class Init(val isNight: Boolean, val accent: Int, val bg: Int, val bbg: Int, val themeName: String)

@Composable
private fun ModeRadio(
    text: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    /**
     * With the RadioButton role, selectable makes the whole row the click target and reports the
     * selection state for accessibility. That is why the inner button gets a null click handler.
     */
    Row(
        modifier.selectable(selected = selected, role = Role.RadioButton, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppRadioButton(selected, null)
        Text(text, color = AppTheme.colors.primaryText, fontSize = 15.sp)
    }
}

@Composable
private fun ColorRow(
    label: String,
    color: Int,
    onClick: () -> Unit,
) {
    // The whole row is clickable and styled for focus by listItemFocus. The 30dp swatch at its end
    // draws the int color as a circle with a thin grey border.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = AppTheme.DesignTokens.viewHeightXl)
            .listItemFocus()
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = AppTheme.colors.primaryText, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Box(
            Modifier
                .size(30.dp)
                .background(Color(color), CircleShape)
                .border(
                    AppTheme.DesignTokens.strokeThin,
                    Color(0xFF6E6E6E),
                    CircleShape,
                ),
        )
    }
}

// -------- helpers --------


private fun readCustomColors(prefs: PreferenceProvider, isNight: Boolean): Triple<Int, Int, Int> {
    // A stored 0 counts as unset and is replaced by the built-in default for that variant, so a
    // stored value of exactly 0 always falls back.
    val (defA, defB, defBb) = defaultColors(isNight)
    val accent = prefs.getInt(if (isNight) "colorAccentNight" else "colorAccent").takeIf { it != 0 } ?: defA
    val bg = prefs.getInt(if (isNight) "colorBackgroundNight" else "colorBackground").takeIf { it != 0 } ?: defB
    val bbg = prefs.getInt(if (isNight) "colorBottomBackgroundNight" else "colorBottomBackground").takeIf { it != 0 } ?: defBb
    return Triple(accent, bg, bbg)
}

private fun defaultColors(isNight: Boolean): Triple<Int, Int, Int> {
    // Any exception from getBuiltinConfigs yields an empty list. The first built-in whose night
    // flag matches supplies the defaults, and if none matches, all three colors are 0.
    val d = runCatching { ThemeConfigProviders.get().getBuiltinConfigs() }
        .getOrDefault(emptyList())
        .firstOrNull { it.isNightTheme == isNight }
    return if (d != null) Triple(parseColor(d.accentColor), parseColor(d.backgroundColor), parseColor(d.bottomBackground))
    else Triple(0, 0, 0)
}

/**
 * Returns 0 whenever ColorUtils.parseColor throws, such as on a malformed hex string. Callers do
 * not check this 0 again.
 */
private fun parseColor(hex: String): Int =
    runCatching { ColorUtils.parseColor(hex) }.getOrDefault(0)
