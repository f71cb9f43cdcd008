/*
 * On Skiko no platform text menu is provided: content is rendered directly and state is ignored.
 */
package io.legado.app.ui.compose.theme

import androidx.compose.runtime.Composable

@Composable
fun ProvidePlatformTextMenu(
    state: AppTextMenuState,
    content: @Composable () -> Unit,
) {
    content()
}
