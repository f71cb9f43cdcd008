/*
 * Pieces of the reader route: custom page keys, the read-aloud settings and the reader's other
 * settings.
 */
package io.legado.app.ui.route

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.legado.app.help.config.AppConfigProviders
import io.legado.app.help.config.PreferenceProviders
import io.legado.app.ui.book.read.ReadBookEvents
import io.legado.app.ui.book.read.ReadConfigChange
import io.legado.app.ui.book.read.ReaderScreenModel
import io.legado.app.ui.compose.component.AlertButton
import io.legado.app.ui.compose.component.AppAlertDialog
import io.legado.app.ui.compose.component.AppCheckbox
import io.legado.app.ui.compose.component.RadioChip
import io.legado.app.ui.compose.platform.AppShortcut
import io.legado.app.ui.compose.platform.CustomPageKeys
import io.legado.app.ui.compose.platform.PageTurnThrottle
import io.legado.app.ui.compose.theme.AppTheme

/** A user page key: the previous-page keys turn back, the others forward. */
fun CustomPageKeys.handle(shortcut: AppShortcut, model: ReaderScreenModel, throttle: PageTurnThrottle) =
    throttle.tryTurn { if (isPrev(shortcut.key)) model.prevPage() else model.nextPage() }

/**
 * The list position is the stored doublePageHorizontal value. buildReaderLayoutConfig treats "1"
 * as always double, "2" as double when wide and "3" as double when wide or on a tablet. Anything
 * else, including "0", gives a single page.
 */
private val doublePageNames = listOf("Single page", "Double page", "Double when wide", "Double when wide or tablet")

/** Double pages and the add-to-shelf question on leaving. */
@Composable
fun MoreConfigDialogHost(onDismiss: () -> Unit) {
    val prefs = PreferenceProviders.get()
    // tick is bumped after each write, so the preference values below are read again and the chips
    // and checkbox show them.
    var tick by remember { mutableIntStateOf(0) }
    val c = AppTheme.colors.primaryText
    AppAlertDialog(onDismiss, "Reading settings", confirm = AlertButton("Close")) {
        // A stored value that is not a number shows as 0, Single page.
        val double = tick.let { AppConfigProviders.get().doublePageHorizontal.toIntOrNull() ?: 0 }
        val ask = tick.let { AppConfigProviders.get().showAddToShelfAlert }
        Column(Modifier.padding(4.dp)) {
            Text("Pages", color = c)
            doublePageNames.forEachIndexed { i, name ->
                RadioChip(name, double == i, Modifier.padding(2.dp)) {
                    // The value is stored as the string "0" to "3", matching the string cases in
                    // buildReaderLayoutConfig. CHAPTER_LAYOUT is posted so the pages are laid out
                    // again.
                    prefs.putString("doublePageHorizontal", i.toString())
                    tick++
                    ReadBookEvents.postConfig(ReadConfigChange.CHAPTER_LAYOUT)
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The shelf question is only saved; no config change is posted, because it does
                // not affect the layout.
                AppCheckbox(ask, { prefs.putBoolean("showAddToShelfAlert", it); tick++ })
                Text("Ask to add to the shelf on leaving", color = c)
            }
        }
    }
}
