/*
 * Overlay "bookshelfLayout": the shelf's layout (list, grid or video) and its column count, saved
 * at once and announced on "bookshelfRefresh".
 */
package io.legado.app.ui.bookshelf

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.legado.app.help.config.PreferenceProviders
import io.legado.app.ui.compose.component.AlertButton
import io.legado.app.ui.compose.component.AppAlertDialog
import io.legado.app.ui.compose.component.RadioChip
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.AppOverlay
import io.legado.app.utils.FlowBus
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.bookshelf_layout
import legado.ui.generated.resources.bookshelf_layout_modes
import legado.ui.generated.resources.explore_cols
import legado.ui.generated.resources.ok
import org.jetbrains.compose.resources.stringArrayResource
import org.jetbrains.compose.resources.stringResource

/**
 * The overlay's choices are written to preferences the moment they are picked.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun BookshelfLayoutOverlay(overlay: AppOverlay.Dialog, navigator: AppNavigator) {
    val prefs = PreferenceProviders.get()
    // When unset, the layout defaults to index 1 and the column count defaults to 0, shown as
    // "Auto".
    var layout by remember { mutableIntStateOf(prefs.getInt("bookshelfLayout", 1)) }
    var cols by remember { mutableIntStateOf(prefs.getInt("bookshelfGridCols", 0)) }
    // Each choice is written first and then its key is emitted on "bookshelfRefresh", so listeners
    // read the new value.
    fun save(key: String, value: Int) {
        prefs.putInt(key, value)
        FlowBus.with<String>("bookshelfRefresh").tryEmit(key)
    }
    AppAlertDialog(
        onDismissRequest = { navigator.dismissOverlay(overlay.key) },
        title = stringResource(Res.string.bookshelf_layout),
        confirmButton = AlertButton(stringResource(Res.string.ok)),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A mode's position in the string array is the value stored.
                stringArrayResource(Res.array.bookshelf_layout_modes).forEachIndexed { i, name ->
                    RadioChip(name, layout == i) { layout = i; save("bookshelfLayout", i) }
                }
            }
            Text(stringResource(Res.string.explore_cols), color = AppTheme.colors.secondaryText, modifier = Modifier.padding(top = 8.dp))
            // The column choices are 0, 2, 3, 4, 5 and 6. One column is not offered, and 0 is
            // labelled "Auto".
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                (0..6).filter { it != 1 }.forEach { n ->
                    RadioChip(if (n == 0) "Auto" else "$n", cols == n) { cols = n; save("bookshelfGridCols", n) }
                }
            }
        }
    }
}
