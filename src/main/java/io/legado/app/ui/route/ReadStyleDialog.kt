/*
 * The read-style panel as a bottom sheet, with the dialogs it opens: fonts, Chinese conversion,
 * page layout and tips, and one style's colours and background with its import and export. Every
 * change is posted as a ReadConfigChange; the config is saved when a dialog closes.
 */
package io.legado.app.ui.route

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.legado.app.help.config.AppConfigProviders
import io.legado.app.help.config.PreferenceProviders
import io.legado.app.help.config.ReadBookConfigProviders
import io.legado.app.help.config.ReadBookConfigShared
import io.legado.app.help.config.ReadStyleConfig
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.ui.book.read.ReadBookEvents
import io.legado.app.ui.book.read.ReadConfigChange
import io.legado.app.ui.book.read.config.ChineseConverterSelectorDialog
import io.legado.app.ui.book.read.config.FontItem
import io.legado.app.ui.book.read.config.ReadStyleScreen
import io.legado.app.ui.book.read.config.ReadTipConfig
import io.legado.app.ui.compose.component.AlertButton
import io.legado.app.ui.compose.component.AppAlertDialog
import io.legado.app.ui.compose.component.AppBottomSheetDialog
import io.legado.app.ui.compose.component.AppCheckbox
import io.legado.app.ui.compose.component.AppDetailSeekBar
import io.legado.app.ui.compose.component.AppSelectorDialog
import io.legado.app.ui.compose.component.AppTextButton
import io.legado.app.ui.compose.component.AppTextField
import io.legado.app.ui.compose.component.RadioChip
import io.legado.app.ui.compose.component.StrokeTextChip
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.root.PlatformServiceProviders
import io.legado.app.utils.ColorUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Swatches shown in every ColorRow. Each is an opaque ARGB value (alpha FF) wrapped as a Compose
 * Color, and a swatch gets a thicker ring when its toArgb() equals the row's current Int colour.
 */
private val palette = listOf(
    0xFFFFFFFF, 0xFFF4ECD8, 0xFFCCE8CF, 0xFFE0E0E0, 0xFFFAF9DE, 0xFF1E1E1E, 0xFF000000,
    0xFF222222, 0xFF5B4636, 0xFF2B3A2E, 0xFF9E9E9E, 0xFFADADAD, 0xFF3B5998, 0xFF8B0000,
).map { Color(it) }

/**
 * Sends every change given in a single ReadBookEvents.postConfig call, so choose in
 * FontSelectDialog posts CHAPTER_STYLE and LOAD_CONTENT together.
 */
private fun post(vararg changes: ReadConfigChange) = ReadBookEvents.postConfig(*changes)

/**
 * Hosts the style sheet and picks which dialog is composed next to it. The font and Chinese flags
 * are MutableStates shared with the actions object, while sub and bgIndex are local state set
 * through its two lambdas. Opening a style's editor stores the index before switching sub to
 * BG_TEXT, so BgTextConfigDialog reads the right entry.
 */
@Composable
fun ReadStyleDialogHost(onDismiss: () -> Unit) {
    // config is fetched on each composition, but controller, actions and the dispose effect
    // capture it. The DisposableEffect restarts only when the provider returns a config that is
    // not equal to the last one.
    val config = ReadBookConfigProviders.get()
    var sub by remember { mutableStateOf(ReadStyleSubConfig.NONE) }
    var bgIndex by remember { mutableIntStateOf(0) }
    val showFont = remember { mutableStateOf(false) }
    val showChinese = remember { mutableStateOf(false) }
    // remember has no keys, so the controller keeps the first config it received for as long as
    // this host is composed.
    val controller = remember { ReadStyleControllerImpl(config) }
    // The lambdas write this host's own sub and bgIndex. The second sets bgIndex first and then
    // sub, so the editor opens on the index it was given.
    val actions = remember {
        ReadStyleActionsImpl(showFont, showChinese, { sub = ReadStyleSubConfig.LAYOUT }, { bgIndex = it; sub = ReadStyleSubConfig.BG_TEXT })
    }
    DisposableEffect(config) { ReadStyleDisposeEffect(config) }
    AppBottomSheetDialog(onDismiss) {
        Surface(color = AppTheme.colors.background) {
            // Every style slot in the screen is drawn by ReadStylePreviewSlot. The screen's edit
            // callback becomes the slot's long click.
            ReadStyleScreen(controller, actions) { c, selected, onClick, onEdit -> ReadStylePreviewSlot(c, selected, onClick, onEdit) }
        }
    }
    // The font dialog closes by clearing showFont, which removes it from composition.
    if (showFont.value) FontSelectDialog(config) { showFont.value = false }
    if (showChinese.value) {
        // The initial selection is read from AppConfig on every composition. A pick is written
        // straight to preferences under "chineseConverterType", and then UP_CONTENT is posted so
        // the reader refreshes its content.
        ChineseConverterSelectorDialog(AppConfigProviders.get().chineseConverterType, {
            PreferenceProviders.get().putInt("chineseConverterType", it)
            post(ReadConfigChange.UP_CONTENT)
        }) { showChinese.value = false }
    }
    // sub is a single enum, so at most one of the layout and style editors is open. Closing either
    // one sets sub back to NONE.
    when (sub) {
        ReadStyleSubConfig.LAYOUT -> AppAlertDialog({ sub = ReadStyleSubConfig.NONE }, "Layout") { ReadLayoutConfigContent() }
        ReadStyleSubConfig.BG_TEXT -> BgTextConfigDialog(config, bgIndex) { sub = ReadStyleSubConfig.NONE }
        ReadStyleSubConfig.NONE -> Unit
    }
}

/** One saved style: its background with a sample character in its text colour. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ReadStylePreviewSlot(config: ReadStyleConfig, selected: Boolean, onClick: () -> Unit, onLongClick: () -> Unit) {
    // A selected slot gets the accent colour and a 2 dp ring. The others get the secondary text
    // colour at 40% alpha and a 1 dp ring.
    val border = if (selected) AppTheme.colors.accent else AppTheme.colors.secondaryText.copy(alpha = 0.4f)
    // A background colour of 0 counts as unset and falls back to light grey. The sample letter is
    // the first character of the style name, or "文" when the name is empty or blank.
    Box(
        Modifier.padding(6.dp).size(48.dp).clip(CircleShape).border(if (selected) 2.dp else 1.dp, border, CircleShape)
            .background(Color(config.curBgColor().takeIf { it != 0 } ?: Color.LightGray.toArgb()))
            .combinedClickable(onLongClick = onLongClick, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(config.name.take(1).ifBlank { "文" }, color = Color(config.curTextColor()), fontSize = 16.sp) }
}

/** Lists the fonts found on a new scan of [scope]. */
fun rescanFontItems(scope: CoroutineScope, fontItems: MutableState<List<FontItem>>) {
    // The scan runs on ioDispatcher, and only the assignment to fontItems happens back in scope's
    // context. If scope is cancelled first, the list keeps its old value.
    scope.launch { fontItems.value = withContext(ioDispatcher) { loadFontItems() } }
}

@Composable
private fun FontSelectDialog(config: ReadBookConfigShared, onDismiss: () -> Unit) {
    // This scope is cancelled when the dialog leaves composition, which also cancels a folder pick
    // that is still running.
    val scope = rememberCoroutineScope()
    // The list starts empty and is filled by the LaunchedEffect, which runs once each time the
    // dialog opens.
    val fonts = remember { mutableStateOf(emptyList<FontItem>()) }
    LaunchedEffect(Unit) { rescanFontItemsInScope(scope, fonts) }
    // Sets the font path on the shared config, posts the style and content reloads together, then
    // closes. "Default" passes an empty path.
    fun choose(path: String) {
        config.textFont = path
        post(ReadConfigChange.CHAPTER_STYLE, ReadConfigChange.LOAD_CONTENT)
        onDismiss()
    }
    AppAlertDialog(
        onDismiss, "Font",
        confirm = AlertButton("Choose folder", dismissOnClick = false) {
            scope.launch { pickFontFolder(PreferenceProviders.get(), scope, fonts) }
        },
        dismiss = AlertButton("Default") { choose("") },
    ) {
        // The height is capped at 420 dp so a long font list scrolls inside the dialog. A row is
        // prefixed with "✓ " when its path equals config.textFont.
        LazyColumn(Modifier.heightIn(max = 420.dp)) {
            items(fonts.value) { f ->
                Text(
                    (if (f.path == config.textFont) "✓ " else "") + f.name,
                    Modifier.fillMaxWidth().clickable { choose(f.path) }.padding(10.dp), AppTheme.colors.primaryText,
                )
            }
        }
    }
}

@Composable
private fun ColorRow(title: String, current: Int, onColor: (Int) -> Unit, auto: String? = null) {
    // hex is the field's own text, seeded as eight upper-case hex digits. %X prints a negative Int
    // unsigned, so opaque white (-1) shows as "#FFFFFFFF".
    var hex by remember { mutableStateOf("#%08X".format(current)) }
    // shows a colour set elsewhere; one typed here stays as typed
    LaunchedEffect(current) { if (runCatching { ColorUtils.parseColor(hex) }.getOrNull() != current) hex = "#%08X".format(current) }
    Text(title, color = AppTheme.colors.primaryText, modifier = Modifier.padding(top = 8.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        // When auto is set, its button reports colour 0 through the same onColor callback as a
        // swatch.
        auto?.let { AppTextButton(it) { onColor(0) } }
        palette.forEach { c ->
            Box(
                Modifier.padding(2.dp).size(22.dp).clip(CircleShape).background(c)
                    .border(if (c.toArgb() == current) 2.dp else 1.dp, AppTheme.colors.secondaryText, CircleShape)
                    .clickable { onColor(c.toArgb()) },
            )
        }
    }
    // Each keystroke updates hex, but onColor fires only when ColorUtils.parseColor accepts the
    // text. Rejected input changes only the field.
    AppTextField(hex, { v ->
        hex = v
        runCatching { ColorUtils.parseColor(v) }.getOrNull()?.let(onColor)
    }, Modifier.fillMaxWidth(), singleLine = true)
}

@Composable
private fun BgTextConfigDialog(config: ReadBookConfigShared, index: Int, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // changed() bumps tick. Because style and the content block read tick, both are recomputed
    // after each edit to the config.
    var tick by remember { mutableIntStateOf(0) }
    // null hides the URL dialog, and "" opens it with an empty field.
    var importUrl by remember { mutableStateOf<String?>(null) }
    DisposableEffect(config) { BgTextConfigSaveOnDispose(config) }
    // read again after an import, which puts a new style object in the list
    val style = tick.let { config.configList.getOrNull(index) ?: config.durConfig }
    // Night theme decides which text colour field the text row writes. The value the row shows
    // comes from curTextColor().
    val night = AppConfigProviders.get().isNightTheme
    val services = PlatformServiceProviders.get()
    // Redraws this dialog and posts BG so the reader repaints with the edited style.
    fun changed() {
        tick++
        post(ReadConfigChange.BG)
    }
    AppAlertDialog(onDismiss, "Style colours and background") {
        tick.let { // redraws on a change and keeps the fields, their text and focus
            Column(Modifier.verticalScroll(rememberScrollState())) {
                AppTextField(style.name, { style.name = it; changed() }, Modifier.fillMaxWidth(), label = "Name", singleLine = true)
                ColorRow("Text colour", style.curTextColor(), {
                    // Colours are stored as "#AARRGGBB" strings, so 0xFF000000 is written as
                    // "#FF000000".
                    if (night) style.textColorNight = "#%08X".format(it) else style.textColor = "#%08X".format(it)
                    changed()
                })
                ColorRow("Background colour", style.curBgColor(), { style.setCurBg(0, "#%08X".format(it)); changed() })
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    AppTextButton("Background image") { scope.launch { onSelectBgImage(config, services) { changed() } } }
                    // changed() runs only after importConfig returns in the same coroutine, so the
                    // lookup at style sees the imported entry.
                    AppTextButton("Import") { scope.launch { importConfig(config, services); changed() } }
                    AppTextButton("Import URL") { importUrl = "" }
                    AppTextButton("Export") { scope.launch { exportConfig(config, services) } }
                    // Delete is offered only while more than one style exists, so this button
                    // never empties the list. It removes the entry by identity, selects style 0,
                    // posts BG and STYLE, then closes.
                    if (config.configList.size > 1) AppTextButton("Delete") {
                        config.configList.removeIf { it === style }
                        config.styleSelect = 0
                        post(ReadConfigChange.BG, ReadConfigChange.STYLE)
                        onDismiss()
                    }
                }
            }
        }
    }
    // While importUrl is non-null, a second dialog is composed alongside the editor. OK runs
    // ConfigImportTask on the typed URL and calls changed() once its run returns.
    importUrl?.let { url ->
        AppAlertDialog(
            { importUrl = null }, "Import style from URL",
            confirm = AlertButton("OK") { scope.launch { ConfigImportTask(config, url).run(scope); changed() } },
            dismiss = AlertButton("Cancel"),
        ) { AppTextField(url, { importUrl = it }, Modifier.fillMaxWidth(), singleLine = true) }
    }
}

/** Page paddings, title, justification and the header and footer tips. */
@Composable
fun ReadLayoutConfigContent() {
    val config = ReadBookConfigProviders.get()
    val t = ReadTipConfig
    var tick by remember { mutableIntStateOf(0) }
    // Holds the label and setter of the tip slot being chosen. A non-null value opens the selector
    // at the end of this function.
    var pickTip by remember { mutableStateOf<Pair<String, (Int) -> Unit>?>(null) }
    val c = AppTheme.colors.primaryText
    // Every control in this panel applies its edit here, bumps tick so the values are read again,
    // and posts CHAPTER_LAYOUT.
    fun layout(block: () -> Unit) {
        block()
        tick++
        post(ReadConfigChange.CHAPTER_LAYOUT)
    }
    tick.let { // redraws on a change and keeps the fields, their text and focus
        Column(Modifier.heightIn(max = 560.dp).verticalScroll(rememberScrollState())) {
            // Paddings range up to 100. buildReaderLayoutConfig reads them as dp and rounds them
            // to pixels.
            AppDetailSeekBar("Top", config.paddingTop, 100, { layout { config.paddingTop = it } }, primaryColor = c)
            AppDetailSeekBar("Bottom", config.paddingBottom, 100, { layout { config.paddingBottom = it } }, primaryColor = c)
            AppDetailSeekBar("Left", config.paddingLeft, 100, { layout { config.paddingLeft = it } }, primaryColor = c)
            AppDetailSeekBar("Right", config.paddingRight, 100, { layout { config.paddingRight = it } }, primaryColor = c)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Title", color = c)
                // The title mode is the index in this list: 0 Left, 1 Centre, 2 Hidden.
                listOf("Left", "Centre", "Hidden").forEachIndexed { i, s ->
                    RadioChip(s, t.getTitleMode() == i, Modifier.padding(4.dp)) { layout { t.setTitleMode(i) } }
                }
            }
            // The title size is an extra on top of the text size. buildReaderLayoutConfig uses
            // textSize + titleSize + 2 sp, so text 20 with title size 4 gives a 26 sp title.
            AppDetailSeekBar("Title size", t.getTitleSize(), 10, { layout { t.setTitleSize(it) } }, primaryColor = c)
            AppDetailSeekBar("Above title", t.getTitleTop(), 100, { layout { t.setTitleTop(it) } }, primaryColor = c)
            AppDetailSeekBar("Below title", t.getTitleBottom(), 100, { layout { t.setTitleBottom(it) } }, primaryColor = c)
            Row(verticalAlignment = Alignment.CenterVertically) {
                AppCheckbox(config.textFullJustify, { layout { config.textFullJustify = it } })
                Text("Justify lines", color = c)
                AppCheckbox(config.textBottomJustify, { layout { config.textBottomJustify = it } })
                Text("Justify page bottom", color = c)
            }
            // Header and footer modes are indices into ReadTipConfig.modeNames, and the chip at
            // the stored index is shown as selected.
            listOf(
                Triple("Header", t::getHeaderMode, t::setHeaderMode),
                Triple("Footer", t::getFooterMode, t::setFooterMode),
            ).forEach { (name, get, set) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(name, color = c)
                    ReadTipConfig.modeNames.forEachIndexed { i, s -> RadioChip(s, get() == i, Modifier.padding(4.dp)) { layout { set(i) } } }
                }
            }
            // Two rows, header and footer, each with three tip slots: left, middle and right.
            listOf(
                listOf(Triple("Header left", t::getTipHeaderLeft, t::setTipHeaderLeft), Triple("Header middle", t::getTipHeaderMiddle, t::setTipHeaderMiddle), Triple("Header right", t::getTipHeaderRight, t::setTipHeaderRight)),
                listOf(Triple("Footer left", t::getTipFooterLeft, t::setTipFooterLeft), Triple("Footer middle", t::getTipFooterMiddle, t::setTipFooterMiddle), Triple("Footer right", t::getTipFooterRight, t::setTipFooterRight)),
            ).forEach { row ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    row.forEach { (name, get, set) ->
                        StrokeTextChip("$name: ${ReadTipConfig.tipNames.getOrElse(get()) { "?" }}", Modifier.padding(2.dp)) {
                            // The stored setter wraps set in layout, so a pick from the selector
                            // saves, redraws and posts like any other control.
                            pickTip = name to { v: Int -> layout { set(v) } }
                        }
                    }
                }
            }
            // With the auto button labelled "Text colour", the tip colour can be set to 0.
            ColorRow("Tip colour", t.getTipColor(), { layout { t.setTipColor(it) } }, auto = "Text colour")
        }
    }
    // The selector lists tipNames and passes the chosen index to the stored setter. Its dismiss
    // callback clears pickTip.
    pickTip?.let { (name, set) -> AppSelectorDialog({ pickTip = null }, name, ReadTipConfig.tipNames, set) }
}
