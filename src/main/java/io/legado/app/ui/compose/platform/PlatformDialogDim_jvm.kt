package io.legado.app.ui.compose.platform

import androidx.compose.runtime.Composable

/**
 * JVM/Desktop 系统层 dim actual：no-op
 */
@Composable
fun PlatformDialogDim() {
}
