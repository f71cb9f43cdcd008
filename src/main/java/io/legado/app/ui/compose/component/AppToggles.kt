/*
 * Checkbox, switch, radio button and integer slider in theme colours.
 */
package io.legado.app.ui.compose.component

import androidx.compose.foundation.layout.size
import androidx.compose.material.Checkbox
import androidx.compose.material.CheckboxDefaults
import androidx.compose.material.Icon
import androidx.compose.material.RadioButton
import androidx.compose.material.RadioButtonDefaults
import androidx.compose.material.Slider
import androidx.compose.material.SliderDefaults
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import io.legado.app.ui.compose.theme.AppTheme
import kotlin.math.roundToInt

/**
 * The four arguments go to Material's Checkbox by position, and only the checked and unchecked
 * colours are changed. Passing a null onCheckedChange leaves the box with no click handling of its
 * own. SelectActionBar does this so that the row around the box takes the tap instead.
 */
@Composable
fun AppCheckbox(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val c = AppTheme.colors
    Checkbox(
        checked, onCheckedChange, modifier, enabled,
        colors = CheckboxDefaults.colors(checkedColor = c.accent, uncheckedColor = c.secondaryText),
    )
}

/** A check mark for menu rows; blank space when unchecked. */
@Composable
fun AppMenuCheckbox(checked: Boolean) {
    // Fading the icon with alpha, rather than leaving it out, keeps its 20 dp slot. Labels of
    // checked and unchecked menu rows therefore start at the same x position.
    Icon(Icons.Filled.Check, null, Modifier.size(20.dp).alpha(if (checked) 1f else 0f), tint = AppTheme.colors.accent)
}

@Composable
fun AppSwitch(checked: Boolean, onCheckedChange: ((Boolean) -> Unit)?, modifier: Modifier = Modifier) {
    val c = AppTheme.colors
    // Only the checked thumb and track take the accent colour; the unchecked thumb and track keep
    // the SwitchDefaults colours.
    Switch(
        checked, onCheckedChange, modifier,
        colors = SwitchDefaults.colors(checkedThumbColor = c.accent, checkedTrackColor = c.accent),
    )
}

@Composable
fun AppRadioButton(selected: Boolean, onClick: (() -> Unit)?, modifier: Modifier = Modifier) {
    val c = AppTheme.colors
    // The selected ring takes the accent colour and the unselected ring the secondary text colour,
    // matching AppCheckbox.
    RadioButton(
        selected, onClick, modifier,
        colors = RadioButtonDefaults.colors(selectedColor = c.accent, unselectedColor = c.secondaryText),
    )
}

/** Integer slider over minValue..maxValue. */
@Composable
fun AppSlider(
    value: Int,
    maxValue: Int,
    onValueChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    minValue: Int = 0,
    onValueChangeFinished: (() -> Unit)? = null,
) {
    val c = AppTheme.colors
    // Slider works in floats and no steps are set, so the thumb moves freely and every move is
    // rounded to the nearest Int. With minValue 0 and maxValue 10, a thumb at 3.6 reports 4 and
    // one at 3.4 reports 3. Small drags within one unit can report the same Int several times. The
    // inactive track is the accent colour at 20% alpha.
    Slider(
        value = value.toFloat(),
        onValueChange = { onValueChange(it.roundToInt()) },
        modifier = modifier,
        valueRange = minValue.toFloat()..maxValue.toFloat(),
        onValueChangeFinished = onValueChangeFinished,
        colors = SliderDefaults.colors(thumbColor = c.accent, activeTrackColor = c.accent, inactiveTrackColor = c.accent.copy(alpha = 0.2f)),
    )
}
