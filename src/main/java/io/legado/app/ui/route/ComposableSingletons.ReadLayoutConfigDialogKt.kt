/*
 * Composes the read-layout settings dialog as AppTheme around a Surface around
 * ReadLayoutConfigContent, with each layer stored as a field of this object. The private fields
 * are declared innermost first, because object fields initialize in order and each layer reads the
 * one declared before it.
 */
package io.legado.app.ui.route

import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import io.legado.app.ui.compose.component.appDialogSize
import io.legado.app.ui.compose.theme.AppTheme

/** Shared composable lambdas used by ReadLayoutConfigDialog. */
object `ComposableSingletons$ReadLayoutConfigDialogKt` {

    private val `lambda$-1487946754`: @Composable () -> Unit = composableLambdaInstance(
        key = -1487946754,
        tracked = false,
        @Composable {
            ReadLayoutConfigContent()
        },
    ) as @Composable () -> Unit

    private val `lambda$1508177338`: @Composable () -> Unit = composableLambdaInstance(
        key = 1508177338,
        tracked = false,
        @Composable {
            // The shape comes from AppTheme.DesignTokens.shapeDefault and the color from the theme
            // background. Both are read when the Surface composes inside the AppTheme applied by
            // the field below.
            Surface(
                modifier = Modifier.appDialogSize(),
                shape = AppTheme.DesignTokens.shapeDefault,
                color = AppTheme.colors.background,
                content = `lambda$-1487946754`,
            )
        },
    ) as @Composable () -> Unit

    internal val `lambda$1240344463`: @Composable () -> Unit = composableLambdaInstance(
        key = 1240344463,
        tracked = false,
        @Composable {
            AppTheme(`lambda$1508177338`)
        },
    ) as @Composable () -> Unit
}
