/*
 * Overlays of the theme settings: the saved theme list (apply, edit, add) and the day or night
 * theme customizing dialog.
 */
package io.legado.app.ui.config

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.legado.app.help.config.ThemeConfigProviders
import io.legado.app.help.toast.Toasters
import io.legado.app.ui.compose.component.AppDialog
import io.legado.app.ui.compose.component.DialogTitleBar
import io.legado.app.ui.compose.component.appDialogSize
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.AppOverlay
import io.legado.app.utils.ColorUtils
import io.legado.app.utils.FlowBus

/**
 * Opens the customizing dialog for the day theme, or for the night theme when the payload is
 * "night". It passes 0 where the theme list passes 1 or 2.
 */
@Composable
fun CustomizeThemeOverlayContent(overlay: AppOverlay.Dialog, navigator: AppNavigator) =
    ThemeCustomizeDialog({ navigator.dismissOverlay(overlay.key) }, { Toasters.get().toast(it) }, 0, initIsNight = overlay.payload == "night")

@Composable
fun ThemeListOverlayContent(overlay: AppOverlay.Dialog, navigator: AppNavigator) {
    val store = ThemeConfigProviders.get()
    // The list is read once when the dialog is first drawn. After that it is refreshed only
    // through the bus collector below.
    var list by remember { mutableStateOf(store.getConfigList()) }
    // Edited index, or -2 for a new theme; null while no editor is open.
    var editing by remember { mutableStateOf<Int?>(null) }
    // The collector lives as long as this dialog. Each "themeConfigChanged" message reloads the
    // whole list, so saved edits show up in it.
    LaunchedEffect(Unit) { FlowBus.with<String>("themeConfigChanged").collect { list = store.getConfigList() } }
    val close: () -> Unit = { navigator.dismissOverlay(overlay.key) }
    AppDialog(onDismissRequest = close) {
        Surface(Modifier.appDialogSize(), AppTheme.DesignTokens.shapeDefault, AppTheme.colors.fillet) {
            Column {
                DialogTitleBar("Theme list", onClose = close) {
                    // -2 marks a new theme, which the editor block below maps to 2.
                    IconButton({ editing = -2 }) { Icon(Icons.Filled.Add, "Add", tint = AppTheme.colors.primaryText) }
                }
                LazyColumn {
                    itemsIndexed(list) { index, theme ->
                        Row(
                            Modifier.fillMaxWidth().clickable { store.applyConfig(theme); close() }
                                .padding(horizontal = AppTheme.DesignTokens.spacingLg),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Draws three swatches per theme. A colour string that fails to parse
                            // shows as grey instead of throwing.
                            listOf(theme.primaryColor, theme.accentColor, theme.bottomBackground).forEach { hex ->
                                val c = runCatching { Color(ColorUtils.parseColor(hex)) }.getOrDefault(Color.Gray)
                                Box(Modifier.padding(end = 4.dp).size(18.dp).background(c, CircleShape))
                            }
                            Text(
                                theme.themeName + if (theme.isNightTheme) " (night)" else " (day)",
                                Modifier.weight(1f).padding(start = AppTheme.DesignTokens.spacingDefault),
                                color = AppTheme.colors.primaryText,
                            )
                            // Opens the editor for this position in the list.
                            IconButton({ editing = index }) { Icon(Icons.Filled.Edit, "Edit", tint = AppTheme.colors.secondaryText) }
                        }
                    }
                }
            }
        }
    }
    // The editor is drawn after the list dialog, so it sits on top of it. Index 0 or above passes
    // 1, and -2 passes 2, together with whether the current theme is dark. Closing the editor sets
    // editing back to null.
    editing?.let { index ->
        ThemeCustomizeDialog({ editing = null }, { Toasters.get().toast(it) }, if (index >= 0) 1 else 2, index,
            AppTheme.colors.isDark)
    }
}
