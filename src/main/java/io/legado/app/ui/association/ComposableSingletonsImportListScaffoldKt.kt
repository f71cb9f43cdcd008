/*
 * Holds one empty action-row lambda, shared wherever the import list scaffold shows no actions.
 */
package io.legado.app.ui.association

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsImportListScaffoldKt {

    internal val emptyActions: @Composable
    (RowScope.() -> Unit) = { }
}
