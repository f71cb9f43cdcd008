/*
 * Window-level keys: screens register shortcuts and back handlers while composed, and the window
 * hands every key event to dispatchAppKeyEvent. Esc is "back": the newest enabled back layer
 * (open dialog) gets it first, then the newest enabled screen back handler.
 */
package io.legado.app.ui.compose.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import io.legado.app.help.config.PreferenceProviders

data class AppShortcut(val key: Key, val repeatPolicy: KeyRepeatPolicy = KeyRepeatPolicy.FILTER)

private class BackEntry(val enabled: () -> Boolean, val onBack: () -> Unit)

private val shortcutEntries = mutableListOf<ShortcutEntry>()
private val backLayers = mutableListOf<BackEntry>()
private val backHandlers = mutableListOf<BackEntry>()
private val pressedKeys = mutableSetOf<Key>()

/** For the window's onKeyEvent: runs back on Esc and the newest matching shortcut; true when handled. */
fun dispatchAppKeyEvent(event: KeyEvent): Boolean {
    val down = event.type == KeyEventType.KeyDown
    val repeat = down && !pressedKeys.add(event.key)
    if (event.type == KeyEventType.KeyUp) pressedKeys.remove(event.key)
    if (event.key == Key.Escape || event.key == Key.Back) return down && !repeat && dispatchBack()
    for (entry in shortcutEntries.asReversed()) {
        if (!entry.enabled()) continue
        val shortcut = entry.shortcuts().firstOrNull { it.key == event.key } ?: continue
        when {
            down && (!repeat || shortcut.repeatPolicy == KeyRepeatPolicy.TRIGGER) -> entry.onTriggered(shortcut)
            event.type == KeyEventType.KeyUp -> entry.onKeyUp?.invoke(shortcut)
        }
        return true
    }
    return false
}

/** Runs the newest enabled back layer (unless [screenOnly]), else the newest enabled screen back handler. */
fun dispatchBack(screenOnly: Boolean = false): Boolean {
    val entry = backLayers.takeUnless { screenOnly }?.lastOrNull { it.enabled() } ?: backHandlers.lastOrNull { it.enabled() } ?: return false
    entry.onBack()
    return true
}

/** True while an overlay (dialog, sheet) holds an enabled back layer. */
fun hasActiveBackLayer(): Boolean = backLayers.any { it.enabled() }

@Composable
private fun RegisterBack(list: MutableList<BackEntry>, enabled: Boolean, onBack: () -> Unit) {
    val currentEnabled = rememberUpdatedState(enabled)
    val currentOnBack = rememberUpdatedState(onBack)
    val entry = remember { BackEntry({ currentEnabled.value }, { currentOnBack.value() }) }
    DisposableEffect(entry) {
        list.add(entry)
        onDispose { list.remove(entry) }
    }
}

/** Back for an overlay layer (dialogs); counted by [hasActiveBackLayer]. */
@Composable
fun BackLayerHandler(enabled: Boolean = true, onBack: () -> Unit) = RegisterBack(backLayers, enabled, onBack)

/** Back for a screen; overlays above it get the key first. */
@Composable
fun AppBackHandler(enabled: Boolean = true, onBack: () -> Unit) = RegisterBack(backHandlers, enabled, onBack)

/**
 * Registers shortcuts while composed. [onTriggered] (or [onPress]) runs on key down, [onRelease]
 * on key up; [enabled] (or [canHandle]) is asked on every key.
 */
@Composable
fun AppShortcutHandler(
    shortcuts: List<AppShortcut> = emptyList(),
    enabled: () -> Boolean = { true },
    keys: List<AppShortcut> = shortcuts,
    canHandle: () -> Boolean = enabled,
    onRelease: ((AppShortcut) -> Unit)? = null,
    onPress: (AppShortcut) -> Unit = {},
    onTriggered: (AppShortcut) -> Unit = onPress,
) {
    val currentKeys = rememberUpdatedState(keys)
    val currentCanHandle = rememberUpdatedState(canHandle)
    val currentOnTriggered = rememberUpdatedState(onTriggered)
    val currentOnRelease = rememberUpdatedState(onRelease)
    val entry = remember {
        ShortcutEntry(
            shortcuts = { currentKeys.value },
            enabled = { currentCanHandle.value() },
            onTriggered = { currentOnTriggered.value(it) },
            onKeyUp = { currentOnRelease.value?.invoke(it) },
        )
    }
    DisposableEffect(entry) {
        shortcutEntries.add(entry)
        onDispose { shortcutEntries.remove(entry) }
    }
}

val readerDirectionalKeys = listOf(Key.DirectionLeft, Key.DirectionRight, Key.DirectionUp, Key.DirectionDown)
    .map { AppShortcut(it, KeyRepeatPolicy.TRIGGER) }

val mediaPlaybackKeys = listOf(AppShortcut(Key.Spacebar), AppShortcut(Key.DirectionLeft), AppShortcut(Key.DirectionRight))

/** User-chosen page-turn keys (prefs "prevKeys"/"nextKeys": comma-separated key codes). */
class CustomPageKeys(private val prev: List<Key>, next: List<Key>, policy: KeyRepeatPolicy) {
    val shortcuts = (prev + next).map { AppShortcut(it, policy) }
    val isEmpty get() = shortcuts.isEmpty()
    fun isPrev(key: Key) = key in prev
}

@Composable
fun rememberCustomPageKeys(policy: KeyRepeatPolicy): CustomPageKeys = remember(policy) {
    fun keys(pref: String) = PreferenceProviders.getOrNull()?.getStringOrNull(pref).orEmpty()
        .split(',').mapNotNull { it.trim().toIntOrNull()?.let(::identityKey) }
    CustomPageKeys(keys("prevKeys"), keys("nextKeys"), policy)
}
