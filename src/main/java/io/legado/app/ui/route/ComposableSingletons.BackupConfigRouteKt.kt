/*
 * Holds two parameterless composable pieces for the backup settings screen, a help icon and a
 * two-line text notice. Each is built once as a field of a singleton object, so every composition
 * reuses the same lambda instance.
 */
package io.legado.app.ui.route

import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import io.legado.app.ui.compose.theme.AppTheme
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.help
import legado.ui.generated.resources.ic_help
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/** Shared composable lambdas used by BackupConfigRoute. */
object `ComposableSingletons$BackupConfigRouteKt` {

    internal val `lambda$-1915230963`: @Composable () -> Unit = composableLambdaInstance(
        key = -1915230963,
        tracked = false,
        @Composable {
            // The tint and the contentDescription are read when the icon composes. The icon
            // therefore follows the current theme, and screen readers get the localized help
            // label.
            Icon(
                painter = painterResource(Res.drawable.ic_help),
                contentDescription = stringResource(Res.string.help),
                tint = AppTheme.colors.primaryText,
            )
        },
    ) as @Composable () -> Unit

    internal val `lambda$1365157912`: @Composable () -> Unit = composableLambdaInstance(
        key = 1365157912,
        tracked = false,
        @Composable {
            // The notice is a fixed literal, not a string resource, so it does not change with the
            // app locale. The embedded newline splits it onto two lines.
            Text(
                text = "WebDav无备份文件\n将从本地备份恢复。",
                color = AppTheme.colors.primaryText,
            )
        },
    ) as @Composable () -> Unit
}
