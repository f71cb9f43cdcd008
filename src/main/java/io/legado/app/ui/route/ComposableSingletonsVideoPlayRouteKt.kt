/*
 * Holds the refresh icon for the video playback screen as a single reusable composable lambda.
 */
package io.legado.app.ui.route

import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import io.legado.app.ui.compose.theme.AppTheme
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.ic_refresh_black_24dp
import legado.ui.generated.resources.refresh
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/** Shared composable lambdas used by VideoPlayRoute. */
object ComposableSingletonsVideoPlayRouteKt {

    internal val refreshIcon: @Composable () -> Unit = composableLambdaInstance(
        key = 1372826982,
        tracked = false,
        @Composable {
            // The drawable and description come from the Res resource tables, so the description
            // follows the app locale. The tint uses primaryText from whichever theme is current
            // where the icon is composed.
            Icon(
                painter = painterResource(Res.drawable.ic_refresh_black_24dp),
                contentDescription = stringResource(Res.string.refresh),
                tint = AppTheme.colors.primaryText,
            )
        },
    ) as @Composable () -> Unit
}
