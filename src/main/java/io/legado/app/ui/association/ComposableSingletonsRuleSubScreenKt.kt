/*
 * Holds one shared add-icon lambda for the rule subscription screen, built once and reused on
 * every composition.
 */
package io.legado.app.ui.association

import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import io.legado.app.ui.compose.theme.AppTheme
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.add
import legado.ui.generated.resources.ic_add
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

internal object ComposableSingletonsRuleSubScreenKt {

    internal val addIcon: @Composable
    (() -> Unit) = @Composable {
        // The icon uses the localized add string as its content description, so accessibility
        // services can announce it.
        Icon(
            painter = painterResource(Res.drawable.ic_add),
            contentDescription = stringResource(Res.string.add),
            tint = AppTheme.colors.primaryText,
        )
    }
}
