/*
 * Colour picker: a saturation/value panel, hue and alpha sliders and a hex field, all kept in
 * step through applyHsv. Confirm hands the colour out as ARGB.
 */
package io.legado.app.ui.compose.preference

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Slider
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.legado.app.ui.compose.component.AppDialog
import io.legado.app.ui.compose.component.AppTextButton
import io.legado.app.ui.compose.component.AppTextField
import io.legado.app.ui.compose.component.appDialogSize
import io.legado.app.ui.compose.theme.AppTheme
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.cancel
import legado.ui.generated.resources.ok
import org.jetbrains.compose.resources.stringResource

/** Writes the hex text for the current hue, saturation, value and alpha. */
internal fun applyHsv(
    hue: MutableState<Float>,
    sat: MutableState<Float>,
    value: MutableState<Float>,
    alpha: MutableState<Float>,
    hex: MutableState<String>,
) {
    // Formats the packed ARGB int as eight uppercase hex digits, alpha first; hue 0, saturation 1,
    // value 1 and alpha 1 give FFFF0000.
    hex.value = "%08X".format(Color.hsv(hue.value, sat.value, value.value, alpha.value).toArgb())
}

/**
 * Returns hue in degrees 0..360, saturation, value and alpha from the 0..1 RGB components, in the
 * order the dialog destructures and indexes.
 */
private fun hsva(c: Color): List<Float> {
    val max = maxOf(c.red, c.green, c.blue)
    val d = max - minOf(c.red, c.green, c.blue)
    val h = when {
        d == 0f -> 0f
        // Kotlin's % keeps the dividend's sign, so a negative hue is shifted later: R 1, G 0, B
        // 0.5 gives 60 × -0.5 = -30, then 330.
        max == c.red -> 60f * (((c.green - c.blue) / d) % 6f)
        max == c.green -> 60f * ((c.blue - c.red) / d + 2f)
        else -> 60f * ((c.red - c.green) / d + 4f)
    }
    // Saturation is d/max, guarded so black gives 0 instead of dividing by zero.
    return listOf(if (h < 0f) h + 360f else h, if (max == 0f) 0f else d / max, max, c.alpha)
}

@Composable
fun ColorPickerDialog(
    initialColor: Int,
    title: String,
    onDismiss: () -> Unit,
    onColorSelected: (Int) -> Unit,
) {
    // Remembered without keys, so a later initialColor does not reset the picker.
    val states = remember { hsva(Color(initialColor)).map { mutableStateOf(it) } }
    val (hue, sat, value, alpha) = states
    // The field starts from the given int itself rather than from the HSV round trip.
    val hex = remember { mutableStateOf("%08X".format(initialColor)) }
    // Rebuilt from the HSV states on each recomposition; this, not the hex text, is what confirm
    // reports.
    val color = Color.hsv(hue.value, sat.value, value.value, alpha.value)
    val c = AppTheme.colors
    AppDialog(onDismissRequest = onDismiss) {
        Surface(Modifier.appDialogSize(), AppTheme.DesignTokens.dialogShape, c.fillet) {
            Column(Modifier.padding(AppTheme.DesignTokens.spacingLg)) {
                Text(title, color = c.primaryText, fontSize = 18.sp)
                // Saturation runs along x and value down y, with the top being 1; the tap and drag
                // handlers receive the same five states.
                Canvas(
                    Modifier.fillMaxWidth().height(180.dp).padding(vertical = AppTheme.DesignTokens.spacingDefault)
                        .pointerInput(Unit, SvPanelTapHandler(sat, value, hue, alpha, hex))
                        .pointerInput("drag", SvPanelDragHandler(sat, value, hue, alpha, hex)),
                ) {
                    // White to the full hue across, then transparent to black downward, so each
                    // point shows its saturation and value.
                    drawRect(Brush.horizontalGradient(listOf(Color.White, Color.hsv(hue.value, 1f, 1f))))
                    drawRect(Brush.verticalGradient(listOf(Color.Transparent, Color.Black)))
                    // With sat 0.25 and value 0.8 on a 400 by 160 px area, the ring sits at (100,
                    // 32).
                    drawCircle(Color.White, 8.dp.toPx(), Offset(sat.value * size.width, (1f - value.value) * size.height), style = Stroke(2.dp.toPx()))
                }
                // Each slider sets its state and then rewrites the hex text.
                Slider(hue.value, { hue.value = it; applyHsv(hue, sat, value, alpha, hex) }, valueRange = 0f..360f)
                Slider(alpha.value, { alpha.value = it; applyHsv(hue, sat, value, alpha, hex) })
                Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.DesignTokens.spacingDefault)) {
                    Box(Modifier.size(40.dp).background(color, CircleShape))
                    // Input is cut to eight uppercase characters without #; only exactly eight
                    // parsing hex digits overwrite the four states, so partial text leaves the
                    // colour unchanged.
                    AppTextField(
                        value = hex.value,
                        onValueChange = { text ->
                            hex.value = text.removePrefix("#").uppercase().take(8)
                            hex.value.toLongOrNull(16)?.takeIf { hex.value.length == 8 }?.let { argb ->
                                hsva(Color(argb.toInt())).forEachIndexed { i, v -> states[i].value = v }
                            }
                        },
                        modifier = Modifier.weight(1f),
                        label = "#AARRGGBB",
                        singleLine = true,
                    )
                }
                Row(Modifier.fillMaxWidth(), Arrangement.End) {
                    AppTextButton(stringResource(Res.string.cancel), color = c.secondaryText, onClick = onDismiss)
                    // Reports the colour first, then closes.
                    AppTextButton(stringResource(Res.string.ok)) { onColorSelected(color.toArgb()); onDismiss() }
                }
            }
        }
    }
}
