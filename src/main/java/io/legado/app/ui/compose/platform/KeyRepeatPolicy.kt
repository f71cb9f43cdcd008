/*
 * Two ways repeated key events can be handled: filtered out or triggering.
 */
package io.legado.app.ui.compose.platform

/**
 * Handling policy for repeated key events.
 */
enum class KeyRepeatPolicy {
    FILTER,

    TRIGGER,
}
