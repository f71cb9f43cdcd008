/*
 * Maps each TransitionEasing variant to a Compose Easing. It uses built-in curves, inline
 * quadratics, a cubic Bézier, or a closed-form spring curve whose constants are computed once per
 * call.
 */
package io.legado.app.ui.root

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.cosh
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.sqrt

internal fun TransitionEasing.toComposeEasing(): Easing = when (this) {
    TransitionEasing.Linear -> LinearEasing
    TransitionEasing.FastOutSlowIn -> FastOutSlowInEasing
    // This is a quadratic ease-out, so t=0.5 gives 0.75.
    TransitionEasing.DecelerateQuad -> Easing { t -> 1f - (1f - t) * (1f - t) }
    TransitionEasing.AccelerateQuad -> Easing { t -> t * t }
    is TransitionEasing.CubicBezier -> CubicBezierEasing(x1, y1, x2, y2)
    is TransitionEasing.Spring -> springEasing(response, damping)
}

// 欠阻尼弹簧的解析解：1 + e^(rt) * (c1·cos(wt) + c2·sin(wt))
private fun springEasing(response: Float, damping: Float): Easing {
    // Stiffness is (2π/response)²; for example, response 1 gives about 39.48.
    val stiffness = (6.28319 / response).pow(2.0)
    val dampingCoefficient = damping * 12.5664 / response
    // The sign of 4·stiffness − dampingCoefficient² selects the underdamped, overdamped or critical form.
    val discriminant = 4.0 * stiffness - dampingCoefficient * dampingCoefficient
    val dampedFrequency = sqrt(abs(discriminant)) / 2.0
    val decayRate = -dampingCoefficient / 2.0
    // Setting c1 to -1 makes the curve start at 0, and this c2 makes the starting slope zero.
    val cosCoefficient = -1.0
    val sinCoefficient = decayRate / dampedFrequency
    return Easing { timeFraction ->
        val t = timeFraction.toDouble()
        val shape = when {
            discriminant > 0.0 -> cosCoefficient * cos(dampedFrequency * t) + sinCoefficient * sin(dampedFrequency * t)
            discriminant < 0.0 -> cosCoefficient * cosh(dampedFrequency * t) + sinCoefficient * sinh(dampedFrequency * t)
            else -> cosCoefficient + decayRate * t
        }
        (2.71828.pow(decayRate * t) * shape + 1.0).toFloat()
    }
}
