package io.legado.app.ui.book.read

import androidx.compose.animation.core.Easing
import kotlin.math.PI
import kotlin.math.cos

/** Slow at both ends, fast in the middle (a half cosine). */
internal val accelerateDecelerateEasing = Easing { (cos((it + 1) * PI) / 2 + 0.5).toFloat() }
