package io.legado.app.ui.route

import androidx.compose.animation.core.CubicBezierEasing

/** Column snaps: a fast start that settles slowly onto the target (emphasized decelerate). */
internal val STICKY_DECELERATE = CubicBezierEasing(0.05f, 0.7f, 0.1f, 1f)
