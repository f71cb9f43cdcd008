package io.legado.app.ui.compose.platform

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.runtime.Composable
import androidx.compose.ui.window.DialogProperties

/**
 * JVM/Desktop 平台 DialogProperties：不使用平台默认宽度，decorFitsSystemWindows 未被使用。
 */
fun platformDialogProperties(
    dismissOnBackPress: Boolean,
    dismissOnClickOutside: Boolean,
    decorFitsSystemWindows: Boolean
): androidx.compose.ui.window.DialogProperties = DialogProperties(
    dismissOnBackPress = dismissOnBackPress,
    dismissOnClickOutside = dismissOnClickOutside,
    usePlatformDefaultWidth = false
)

/**
 * JVM/Desktop 平台 BottomSheet 底部安全区：使用 IME insets。
 */
@Composable
fun bottomSheetBottomInsets(): WindowInsets = WindowInsets.ime
