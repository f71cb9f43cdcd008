/*
 * Key predicate that returns true only for a key-down of the Up or Down arrow; key-up events and
 * every other key give false.
 */
package io.legado.app.ui.compose.component

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class SingleLineVerticalKeyGuard : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        return event.type == KeyEventType.KeyDown &&
            (event.key == Key.DirectionUp || event.key == Key.DirectionDown)
    }
}
