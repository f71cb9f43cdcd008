/*
 * Holds the import-items dialog's composable lambdas as single shared values, so each use passes
 * the same instance: an empty row slot, a themed more-options icon and the two source-selection
 * labels.
 */
package io.legado.app.ui.association

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import io.legado.app.ui.compose.theme.AppTheme
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.ic_more_vert
import legado.ui.generated.resources.select_new_source
import legado.ui.generated.resources.select_update_source
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

internal object ComposableSingletonsImportItemsDialogKt {

    /**
     * Takes the list of booleans and draws nothing, for row slots that need no content.
     */
    internal val emptyRowContent: @Composable
    (RowScope.(List<Boolean>) -> Unit) = { it -> }

    /**
     * The icon is decorative, so it has a null content description and is tinted with the theme's
     * primary text colour.
     */
    internal val moreIcon: @Composable
    (() -> Unit) = @Composable {
        Icon(
            painter = painterResource(Res.drawable.ic_more_vert),
            contentDescription = null,
            tint = AppTheme.colors.primaryText,
        )
    }

    internal val selectNewSourceText: @Composable
    (RowScope.() -> Unit) = @Composable {
        Text(text = stringResource(Res.string.select_new_source))
    }

    internal val selectUpdateSourceText: @Composable
    (RowScope.() -> Unit) = @Composable {
        Text(text = stringResource(Res.string.select_update_source))
    }
}
