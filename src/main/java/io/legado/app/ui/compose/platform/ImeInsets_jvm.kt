package io.legado.app.ui.compose.platform

import androidx.compose.runtime.Composable

/**
 * Desktop actual of IME visibility. JVM desktop has no platform IME signal
 * accessible from common Compose API; returns true as baseline.
 */
@Composable
fun rememberImeVisible(): Boolean = true

/**
 * Desktop has no animated IME visibility signal. Returns false.
 */
@Composable
fun rememberImeAnimating(): Boolean = false
