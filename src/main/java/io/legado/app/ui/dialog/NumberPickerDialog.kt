/*
 * Shows a modal dialog for picking an integer within a closed range through three linked controls:
 * minus/plus buttons, a digit-only text field and a slider. Each control writes the same three
 * pieces of state so that the others show the same number: the committed currentValue, the float
 * sliderValue and the text in textFieldState. onValueChange fires only when currentValue actually
 * changes. Typed text becomes currentValue only when the keyboard Done action or the confirm
 * button runs commitTextFieldValue. The state is remembered without keys, so a new value argument
 * on recomposition does not reset it.
 */
package io.legado.app.ui.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.InputTransformation
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Slider
import androidx.compose.material.SliderDefaults
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.legado.app.ui.compose.component.AppDialog
import io.legado.app.ui.compose.component.AppDialogSizes
import io.legado.app.ui.compose.component.AppTextButton
import io.legado.app.ui.compose.component.appDialogSize
import io.legado.app.ui.compose.theme.AppTheme
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.cancel
import legado.ui.generated.resources.ic_add
import legado.ui.generated.resources.ic_reduce
import legado.ui.generated.resources.ok
import legado.ui.generated.resources.plus
import legado.ui.generated.resources.reduce
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import kotlin.math.roundToInt

/**
 * 数字选择对话框
 *
 * 布局结构：
 * 标题 ＋ 减按钮 ＋ 输入框 ＋ 增按钮 ＋ Slider ＋ 按钮栏
 *
 * 特性：
 * - 支持直接编辑输入框（过滤非数字字符）
 * - ＋/－按钮步进1
 * - Slider滑块联动，拖动后输入框自动更新
 * - 范围验证，值自动clamp到合法范围
 * - 按钮栏支持中立/取消/确定
 *
 * @param title 对话框标题
 * @param value 初始值
 * @param range 数值范围（闭区间）
 * @param onValueChange 值变化回调
 * @param onConfirm 确定回调
 * @param onDismiss 关闭回调
 * @param neutralButtonText 中立按钮文本
 * @param onNeutral 中立按钮回调
 */
@Composable
fun NumberPickerDialog(
    title: String,
    value: Int = 0,
    range: IntRange,
    onValueChange: (Int) -> Unit = {},
    onConfirm: (Int) -> Unit = {},
    onDismiss: () -> Unit = {},
    neutralButtonText: String? = null,
    onNeutral: (() -> Unit)? = null,
    initValue: Int = value,
    initialValue: Int = initValue,
    onDismissRequest: () -> Unit = onDismiss,
) {
    val value = initialValue
    val onDismiss = onDismissRequest
    // 参数验证
    require(range.first <= range.last) { "Invalid range: $range (first > last)" }
    // Read once per composition and reused for the icon tints, the text and cursor, the slider
    // colors and the button labels.
    val primaryColor = AppTheme.colors.accent

    // 初始值clamp到合法范围
    val initialValue = value.coerceIn(range.first, range.last)

    // 当前值状态
    var currentValue by remember { mutableIntStateOf(initialValue) }

    // Slider滑块值
    var sliderValue by remember { mutableFloatStateOf(initialValue.toFloat()) }

    // 输入框状态
    val textFieldState = remember { TextFieldState(initialValue.toString()) }

    // 提交输入框内容：解析并clamp到合法范围，同步Slider和当前值
    fun commitTextFieldValue() {
        val inputText = textFieldState.text.toString()
        // Empty text or a number too large for Int parses to null, so the last committed value is
        // kept; for example both "" and "99999999999" fall back to currentValue.
        val numValue = inputText.toIntOrNull() ?: currentValue
        // With range 1..50, typed "80" becomes 50, and the edit below rewrites the field to "50"
        // even when currentValue was already 50.
        val clampedValue = numValue.coerceIn(range.first, range.last)

        // 更新输入框显示（确保显示的是clamp后的值）
        textFieldState.edit { replace(0, length, clampedValue.toString()) }

        // 更新Slider滑块位置
        sliderValue = clampedValue.toFloat()

        // 如果值有变化，通知回调
        if (clampedValue != currentValue) {
            // Assigning before the callback means onValueChange receives the new clamped value
            // rather than the previous one.
            currentValue = clampedValue
            onValueChange(currentValue)
        }
    }

    // 增减按钮步进逻辑
    fun stepValue(delta: Int) {
        val inputText = textFieldState.text.toString()
        // The base is the text as shown, not currentValue, so a step applies on top of a number
        // that was typed but not yet committed.
        val numValue = inputText.toIntOrNull() ?: currentValue
        // With range 0..100, text "40" and delta +1 give 41. Text "100" with +1 clamps back to
        // 100, so nothing changes. Uncommitted text "150" with +1 gives 151, which clamps to 100;
        // that differs from 150, so the text is replaced.
        val newValue = (numValue + delta).coerceIn(range.first, range.last)
        // 只有新值与输入值不同时才更新
        if (newValue != numValue) {
            // All three states are written together so the field, slider and callback agree after
            // a step.
            val changed = newValue != currentValue
            currentValue = newValue
            sliderValue = newValue.toFloat()
            textFieldState.edit { replace(0, length, newValue.toString()) }
            if (changed) onValueChange(currentValue)
        }
    }

    // A back press or an outside tap calls onDismiss directly, so text typed since the last commit
    // is dropped rather than confirmed.
    AppDialog(
        onDismissRequest = onDismiss,
        properties = AppDialogSizes.properties(),
    ) {
        // The Surface, sized by appDialogSize and filled with the theme fillet color, forms the
        // visible card inside the dialog window.
        Surface(
            modifier = Modifier.appDialogSize(),
            shape = AppTheme.DesignTokens.dialogShape,
            color = AppTheme.colors.fillet,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(AppTheme.DesignTokens.spacingLg),
                verticalArrangement = Arrangement.spacedBy(AppTheme.DesignTokens.spacingDefault),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // 标题
                Text(
                    text = title,
                    fontSize = 16.sp,
                    color = AppTheme.colors.primaryText,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = AppTheme.DesignTokens.spacingXs),
                )

                // 输入框区域（减按钮、输入框、增按钮）
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // 减按钮
                    IconButton(
                        onClick = { stepValue(-1) },
                        modifier = Modifier.size(40.dp)
                    ) {
                        // The painter and content description come from the generated resources,
                        // so the minus button is announced by accessibility services; the tint
                        // follows the accent color.
                        Icon(
                            painter = painterResource(Res.drawable.ic_reduce),
                            contentDescription = stringResource(Res.string.reduce),
                            tint = primaryColor,
                        )
                    }

                    // 输入框（支持键盘编辑和过滤非数字字符）
                    BasicTextField(
                        state = textFieldState,
                        modifier = Modifier.weight(1f),
                        inputTransformation = InputTransformation {
                            // Only digits survive, so letters, signs and separators that are typed
                            // or pasted are dropped. The field can end up empty, which
                            // commitTextFieldValue treats as no input.
                            val filtered = asCharSequence().toString().filter { it.isDigit() }
                            // Filtering only removes characters, so an unchanged length means
                            // nothing was removed and the edit is left as it is.
                            if (filtered.length != length) {
                                replace(0, length, filtered)
                            }
                        },
                        textStyle = TextStyle(
                            color = primaryColor,
                            fontSize = 32.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                        ),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number,
                            imeAction = ImeAction.Done,
                        ),
                        onKeyboardAction = {
                            commitTextFieldValue()
                        },
                        lineLimits = TextFieldLineLimits.SingleLine,
                        cursorBrush = SolidColor(primaryColor),
                    )

                    // 增按钮
                    IconButton(
                        onClick = { stepValue(1) },
                        modifier = Modifier.size(40.dp)
                    ) {
                        Icon(
                            painter = painterResource(Res.drawable.ic_add),
                            contentDescription = stringResource(Res.string.plus),
                            tint = primaryColor,
                        )
                    }
                }

                // Slider（联动输入框）
                Slider(
                    value = sliderValue,
                    onValueChange = { newValue ->
                        sliderValue = newValue
                        val intValue = newValue.roundToInt().coerceIn(range.first, range.last)
                        if (intValue != currentValue) {
                            // The slider float is rounded to the nearest integer, e.g. 3.6 becomes
                            // 4. Only a change in that integer updates the text and calls
                            // onValueChange, so dragging within one step does not repeat the
                            // callback.
                            currentValue = intValue
                            // The whole text is replaced, which also overwrites any uncommitted
                            // typing with the slider's value.
                            textFieldState.edit { replace(0, length, intValue.toString()) }
                            onValueChange(currentValue)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    valueRange = range.first.toFloat()..range.last.toFloat(),
                    onValueChangeFinished = {
                        // 拖动结束时，确保滑块位置与clamp后的整数值一致
                        sliderValue = currentValue.toFloat()
                    },
                    colors = SliderDefaults.colors(
                        thumbColor = primaryColor,
                        activeTrackColor = primaryColor,
                        inactiveTrackColor = primaryColor.copy(alpha = 0.2f),
                    ),
                )

                // 按钮栏（中立/取消/确定）
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // 中立按钮（可选）
                    if (neutralButtonText != null && onNeutral != null) {
                        // Shown only when both the text and the callback are given. onNeutral is
                        // passed through unchanged, so the dialog closes only if the caller
                        // dismisses it.
                        AppTextButton(
                            text = neutralButtonText,
                            color = primaryColor,
                            onClick = onNeutral,
                        )
                    }

                    // The weighted spacer pushes cancel and confirm to the right edge, while the
                    // neutral button, when present, stays at the left.
                    Spacer(modifier = Modifier.weight(1f))

                    // 取消按钮
                    AppTextButton(
                        text = stringResource(Res.string.cancel),
                        color = primaryColor,
                        onClick = onDismiss,
                    )

                    // The confirm button below commits the field first, so text typed without
                    // pressing Done is still parsed and clamped before onConfirm receives
                    // currentValue. onDismiss runs after onConfirm, so the caller need not close
                    // the dialog itself.
                    Spacer(modifier = Modifier.width(AppTheme.DesignTokens.spacingDefault))

                    // 确定按钮
                    AppTextButton(
                        text = stringResource(Res.string.ok),
                        color = primaryColor,
                        onClick = {
                            commitTextFieldValue()
                            onConfirm(currentValue)
                            onDismiss()
                        },
                    )
                }
            }
        }
    }
}
