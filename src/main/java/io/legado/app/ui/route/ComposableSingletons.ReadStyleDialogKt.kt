/*
 * Supplies the preview tile for each read style in ReadStyleDialog by forwarding to
 * ReadStylePreviewSlot.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import io.legado.app.help.config.ReadStyleConfig

/** Shared composable lambdas used by ReadStyleDialog. */
object `ComposableSingletons$ReadStyleDialogKt` {

    /**
     * Arguments pass in the order received: config, selection state, then the click and long-click
     * callbacks. Swapping the two callbacks here would swap which gesture triggers which action.
     */
    internal val `lambda$-572917295`: @Composable (ReadStyleConfig, Boolean, () -> Unit, () -> Unit) -> Unit = composableLambdaInstance(
        key = -572917295,
        tracked = false,
        @Composable { config: ReadStyleConfig, selected: Boolean, onClick: () -> Unit, onLongClick: () -> Unit ->
            ReadStylePreviewSlot(
                config,
                selected,
                onClick,
                onLongClick,
            )
        },
    ) as @Composable (ReadStyleConfig, Boolean, () -> Unit, () -> Unit) -> Unit
}
