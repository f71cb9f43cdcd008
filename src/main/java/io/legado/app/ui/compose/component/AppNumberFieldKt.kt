/*
 * Wraps AppTextField as a single-line numeric input that cleans every edit before passing it on.
 */
@file:JvmName("AppNumberFieldKt")

package io.legado.app.ui.compose.component

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

/**
 * 数字专用输入框
 *
 * 内置 [KeyboardType.Number] 键盘、字符过滤（仅保留数字字符）和最大长度限制。
 *
 * @param value 当前数字字符串（受控值）
 * @param onValueChange 回调（value 已自动过滤为纯数字）
 * @param maxLength 最大长度，超出部分被截断
 */
@Composable
fun AppNumberField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    maxLength: Int = 5
) {
    // Filtering runs before truncation, so typing "12a345" with maxLength 5 yields "12345"; a
    // maxLength of zero always yields an empty string.
    AppTextField(
        value = value,
        onValueChange = { onValueChange(it.filter(Char::isDigit).take(maxLength)) },
        modifier = modifier,
        label = label,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
    )
}
