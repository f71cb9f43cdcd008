/*
 * Turns volume key presses into page turns, passing each press through a throttle before
 * onTurnPage is called.
 */
package io.legado.app.ui.compose.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.input.key.Key

private val volumePageTurnKeys = listOf(
    AppShortcut(Key.VolumeUp, repeatPolicy = KeyRepeatPolicy.TRIGGER),
    AppShortcut(Key.VolumeDown, repeatPolicy = KeyRepeatPolicy.TRIGGER),
)

/**
 * The default throttle is remembered, so its state lasts across recompositions.
 */
@Composable
fun VolumeKeyPageTurnHandler(
    enabled: () -> Boolean,
    throttle: PageTurnThrottle = remember { PageTurnThrottle() },
    onTurnPage: (next: Boolean) -> Unit
) {
    // VolumeDown gives next = true and VolumeUp gives false.
    AppShortcutHandler(
        shortcuts = volumePageTurnKeys,
        enabled = enabled,
        onTriggered = { shortcut ->
            throttle.tryTurn { onTurnPage(shortcut.key == Key.VolumeDown) }
        }
    )
}
