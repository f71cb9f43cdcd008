/*
 * Builds the read-aloud settings dialog as three nested layers: AppTheme wraps a Surface, which
 * wraps ReadAloudConfigContent. Only the outermost layer is internal. Object fields initialize top
 * to bottom, so each private layer must be declared before the field that reads it; otherwise that
 * field would capture an uninitialized reference.
 */
package io.legado.app.ui.route

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.legado.app.ui.compose.component.appDialogSize
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.root.PlatformCapabilityProviders

/** Shared composable lambdas used by ReadAloudConfigDialog. */
object ComposableSingletonsReadAloudConfigDialogKt {

    private val readAloudConfigContent: @Composable () -> Unit = composableLambdaInstance(
        key = 1540293780,
        tracked = false,
        @Composable {
            ReadAloudConfigContent {
                // This is passed as ReadAloudConfigContent's trailing lambda. When invoked, it
                // fetches the platform provider at that moment and asks it to open the TTS
                // settings.
                PlatformCapabilityProviders.get().openTtsSettings()
            }
        },
    ) as @Composable () -> Unit

    private val readAloudConfigSurface: @Composable () -> Unit = composableLambdaInstance(
        key = 10452304,
        tracked = false,
        @Composable {
            // A zero corner radius gives this dialog body square corners, unlike the read-layout
            // dialog, which uses the theme's default shape.
            Surface(
                modifier = Modifier.appDialogSize(),
                shape = RoundedCornerShape(0.dp),
                color = AppTheme.colors.background,
                content = readAloudConfigContent,
            )
        },
    ) as @Composable () -> Unit

    internal val readAloudConfigDialog: @Composable () -> Unit = composableLambdaInstance(
        key = 327491685,
        tracked = false,
        @Composable {
            AppTheme(readAloudConfigSurface)
        },
    ) as @Composable () -> Unit
}
