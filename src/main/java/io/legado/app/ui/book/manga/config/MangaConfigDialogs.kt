/*
 * The manga reader's colour filter and footer dialogs; each change applies at once.
 */
package io.legado.app.ui.book.manga.config

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.legado.app.ui.book.manga.MangaColorFilterConfig
import io.legado.app.ui.book.manga.MangaFooterConfig
import io.legado.app.ui.compose.component.AlertButton
import io.legado.app.ui.compose.component.AppAlertDialog
import io.legado.app.ui.compose.component.AppCheckbox
import io.legado.app.ui.compose.component.AppSlider
import io.legado.app.ui.compose.theme.AppTheme

/**
 * The OK button only closes the dialog, because every change has already been sent.
 */
@Composable
private fun ConfigDialog(title: String, onDismiss: () -> Unit, content: @Composable () -> Unit) =
    AppAlertDialog(onDismiss = onDismiss, title = title, confirmButton = AlertButton("OK", onClick = onDismiss), content = { Column { content() } })

/**
 * The fixed 96 dp label width lines up the controls of all rows.
 */
@Composable
private fun LabelRow(label: String, content: @Composable () -> Unit) = Row(verticalAlignment = Alignment.CenterVertically) {
    Text(label, Modifier.width(96.dp), AppTheme.colors.primaryText)
    content()
}

/**
 * The dialog holds no state. Each move sends a whole copy of config with one field changed, and
 * the caller must pass the new config back, or the control keeps showing the old value.
 */
@Composable
fun MangaColorFilterDialog(
    config: MangaColorFilterConfig,
    grayEnabled: Boolean,
    onColorFilterChanged: (MangaColorFilterConfig) -> Unit,
    onGrayChanged: (Boolean) -> Unit,
    onDismiss: () -> Unit,
) = ConfigDialog("Colour filter", onDismiss) {
    // Each triple holds a label, the current value and a function that builds the changed config.
    // All four sliders run from 0 to 255.
    listOf<Triple<String, Int, (Int) -> MangaColorFilterConfig>>(
        Triple("Red", config.r) { config.copy(r = it) }, Triple("Green", config.g) { config.copy(g = it) },
        Triple("Blue", config.b) { config.copy(b = it) }, Triple("Strength", config.a) { config.copy(a = it) },
    ).forEach { (label, value, set) -> LabelRow(label) { AppSlider(value, 255, { onColorFilterChanged(set(it)) }) } }
    // Brightness runs from -100 to 100.
    LabelRow("Brightness") { AppSlider(config.l, 100, { onColorFilterChanged(config.copy(l = it)) }, minValue = -100) }
    // Grey is a separate flag, sent through onGrayChanged rather than in the config.
    LabelRow("Grey") { AppCheckbox(grayEnabled, onGrayChanged) }
}

/**
 * Works like the colour filter dialog: each checkbox sends a copy of config with one flag changed.
 */
@Composable
fun MangaFooterSettingDialog(
    config: MangaFooterConfig,
    onFooterConfigChanged: (MangaFooterConfig) -> Unit,
    onDismiss: () -> Unit,
) = ConfigDialog("Footer", onDismiss) {
    // "Hide footer" is separate from the five show flags, which keep their values while the footer
    // is hidden.
    listOf<Triple<String, Boolean, (Boolean) -> MangaFooterConfig>>(
        Triple("Hide footer", config.hidden) { config.copy(hidden = it) }, Triple("Chapter", config.showChapter) { config.copy(showChapter = it) },
        Triple("Page", config.showPage) { config.copy(showPage = it) }, Triple("Progress", config.showProgress) { config.copy(showProgress = it) },
        Triple("Time", config.showTime) { config.copy(showTime = it) }, Triple("Battery", config.showBattery) { config.copy(showBattery = it) },
    ).forEach { (label, value, set) -> LabelRow(label) { AppCheckbox(value, { onFooterConfigChanged(set(it)) }) } }
}
