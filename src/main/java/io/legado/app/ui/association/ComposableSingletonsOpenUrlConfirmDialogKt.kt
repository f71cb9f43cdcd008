/*
 * Holds shared composable lambdas for the open-URL confirm dialog: a more-options icon and labels
 * for disabling or deleting a source, each built once and reused.
 */
package io.legado.app.ui.association

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import io.legado.app.ui.compose.platform.rememberPainter
import io.legado.app.ui.compose.theme.AppTheme
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.delete_source
import legado.ui.generated.resources.disable_source
import org.jetbrains.compose.resources.stringResource

internal object ComposableSingletonsOpenUrlConfirmDialogKt {

    internal val moreIcon: @Composable
    (() -> Unit) = @Composable {
        // The painter is looked up by resource name through rememberPainter, not through a
        // generated drawable reference. The icon is decorative and has no content description.
        Icon(
            painter = rememberPainter("ic_more_vert"),
            contentDescription = null,
            tint = AppTheme.colors.primaryText,
        )
    }

    internal val disableSourceText: @Composable
    (RowScope.() -> Unit) = @Composable {
        Text(text = stringResource(Res.string.disable_source))
    }

    internal val deleteSourceText: @Composable
    (RowScope.() -> Unit) = @Composable {
        Text(text = stringResource(Res.string.delete_source))
    }
}
