/*
 * Resize mode for shared photo transitions: content scales to fit inside the animating bounds,
 * centered, keeping its aspect ratio rather than cropping.
 */
package io.legado.app.ui.root

import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.layout.ContentScale

@OptIn(ExperimentalSharedTransitionApi::class)
val photoSharedResizeMode =
    SharedTransitionScope.ResizeMode.scaleToBounds(
        contentScale = ContentScale.Fit,
        alignment = Alignment.Center,
    )
