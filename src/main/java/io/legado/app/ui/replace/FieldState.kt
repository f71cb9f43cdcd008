/*
 * One text field of the replace-rule form with its own undo and redo history.
 */
package io.legado.app.ui.replace

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

class FieldState {
    var value by mutableStateOf(TextFieldValue())
        private set
    val text: String get() = value.text
    private val undoStack = ArrayDeque<TextFieldValue>()
    private val redoStack = ArrayDeque<TextFieldValue>()

    /** Replaces the text and forgets the history (a loaded or pasted rule). */
    fun reset(s: String) {
        value = TextFieldValue(s, TextRange(s.length))
        undoStack.clear(); redoStack.clear()
    }

    /** A text change is recorded for undo; a cursor move is not. */
    fun onChange(v: TextFieldValue) {
        if (v.text != value.text) {
            undoStack.addLast(value)
            if (undoStack.size > 100) undoStack.removeFirst()
            redoStack.clear()
        }
        value = v
    }

    fun undo() {
        val prev = undoStack.removeLastOrNull() ?: return
        redoStack.addLast(value)
        value = prev
    }

    fun redo() {
        val next = redoStack.removeLastOrNull() ?: return
        undoStack.addLast(value)
        value = next
    }

    fun insertAtCursor(s: String) {
        val sel = value.selection
        val t = value.text.replaceRange(sel.min, sel.max, s)
        onChange(TextFieldValue(t, TextRange(sel.min + s.length)))
    }
}
