/*
 * Holds two fixed composable row contents, each a Text with a localized string. Each is created
 * once with this object, so every use shares one lambda instance.
 */
package io.legado.app.ui.book.source

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.delete_source
import legado.ui.generated.resources.disable_source
import org.jetbrains.compose.resources.stringResource

internal object ComposableSingletonsVerificationCodeDialog {

    /**
     * Row content showing the disable_source string, looked up through stringResource when
     * composed.
     */
    internal val disableSourceText: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(Res.string.disable_source))
    }

    /**
     * Row content showing the delete_source string, looked up the same way.
     */
    internal val deleteSourceText: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(Res.string.delete_source))
    }
}
