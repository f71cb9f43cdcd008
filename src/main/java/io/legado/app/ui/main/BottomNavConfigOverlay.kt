/*
 * Overlay "bottomNavConfig": which optional tabs the main navigation shows, when it shows labels and
 * its icon size; each choice is saved at once and announced on "notifyMain".
 */
package io.legado.app.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.legado.app.help.config.PreferenceProviders
import io.legado.app.ui.compose.component.AlertButton
import io.legado.app.ui.compose.component.AppAlertDialog
import io.legado.app.ui.compose.component.AppSwitch
import io.legado.app.ui.compose.component.RadioChip
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.AppOverlay
import io.legado.app.utils.FlowBus
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.discovery
import legado.ui.generated.resources.home
import legado.ui.generated.resources.ok
import org.jetbrains.compose.resources.stringResource

/**
 * Each value is read from preferences once, when the dialog is first composed. Every change then
 * sets the local state, writes the preference and calls `changed`, in that order, so listeners
 * read the new value.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun BottomNavConfigOverlay(overlay: AppOverlay.Dialog, navigator: AppNavigator) {
    val prefs = PreferenceProviders.get()
    var showHome by remember { mutableStateOf(prefs.getBoolean("showHome", true)) }
    var showDiscovery by remember { mutableStateOf(prefs.getBoolean("showDiscovery", true)) }
    var labelMode by remember { mutableIntStateOf(prefs.getInt("navLabelMode", 0)) }
    var iconSize by remember { mutableIntStateOf(prefs.getInt("navIconSize", 24)) }
    // Sends Unit on the "notifyMain" bus with `tryEmit`, which does not suspend, so it can be
    // called from click handlers.
    fun changed() = FlowBus.with<Any>("notifyMain").tryEmit(Unit)
    @Composable
    fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) = Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = AppTheme.colors.primaryText)
        AppSwitch(checked, { onChange(it); changed() })
    }
    @Composable
    fun Choice(title: String, names: List<String>, selected: Int, onSelect: (Int) -> Unit) {
        Text(title, color = AppTheme.colors.secondaryText)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            names.forEachIndexed { i, name -> RadioChip(name, selected == i) { onSelect(i); changed() } }
        }
    }
    // Dismissing the dialog removes this overlay by its key. The choices are already saved, so
    // there is nothing to apply on close.
    AppAlertDialog(
        onDismissRequest = { navigator.dismissOverlay(overlay.key) },
        title = "Bottom navigation",
        confirmButton = AlertButton(stringResource(Res.string.ok)),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Toggle(stringResource(Res.string.home), showHome) { showHome = it; prefs.putBoolean("showHome", it) }
            Toggle(stringResource(Res.string.discovery), showDiscovery) { showDiscovery = it; prefs.putBoolean("showDiscovery", it) }
            // The indexes 0, 1 and 2 are the label modes that `showNavLabel` reads: every label,
            // only the selected one, or none.
            Choice("Labels", listOf("All", "Selected", "None"), labelMode) { labelMode = it; prefs.putInt("navLabelMode", it) }
            // A stored size not in this list gives an index of -1, so no chip is marked. Picking
            // the third chip stores `sizes[2]`, which is 28.
            val sizes = listOf(20, 24, 28, 32)
            Choice("Icon size", sizes.map { "$it" }, sizes.indexOf(iconSize)) { iconSize = sizes[it]; prefs.putInt("navIconSize", iconSize) }
        }
    }
}
