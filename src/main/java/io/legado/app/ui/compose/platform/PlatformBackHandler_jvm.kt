package io.legado.app.ui.compose.platform

import androidx.compose.runtime.Composable

/**
 * JVM/Desktop 系统返回手势处理。
 *
 * Desktop 上为 no-op，enabled/onBack 未被消费。
 */
@Composable
fun PlatformBackHandler(enabled: Boolean, onBack: () -> Unit) {
}
