/*
 * Builds the decoration around a multiline code text field by passing the inner field to
 * AppDecorationBox with the label, placeholder, colors and padding. When the gutter is on, the
 * inner field sits in a full-width box with three layers: a divider painted behind, the text
 * padded right by the gutter width, and a line-number overlay. Every input is fixed at
 * construction, so a new decorator is needed whenever the text, gutter width or numbers change.
 * The numbers follow the text because their offset is read from internalScroll during composition.
 */
package io.legado.app.ui.compose.component.code

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.input.TextFieldDecorator
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.material.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

import io.legado.app.ui.compose.component.AppDecorationBox
import io.legado.app.ui.compose.theme.AppColors

/**
 * `TextFieldDecorator` for the code editor: wraps the inner text field in
 * [AppDecorationBox] and, when the gutter is shown, renders the line-number
 * column plus a vertical divider line at the gutter boundary.
 */
internal class CodeTextFieldDecorator(
    private val value: TextFieldState,
    private val enabled: Boolean,
    private val interactionSource: MutableInteractionSource,
    private val isError: Boolean,
    private val label: String,
    private val placeholder: String,
    private val colors: TextFieldColors,
    private val contentPadding: PaddingValues,
    private val gutterShown: Boolean,
    private val gutterWidthPx: Float?,
    private val themeColors: AppColors,
    private val density: Density,
    private val numbersText: String,
    private val codeStyle: TextStyle,
    private val gutterBaselineShift: Float,
    private val numbersTopPx: Float,
    private val internalScroll: ScrollState,
) : TextFieldDecorator {

    /**
     * The text field calls this with its inner field composable, and the current text is copied
     * into a String on every composition.
     */
    @Composable
    override fun Decoration(innerTextField: @Composable () -> Unit) {
        AppDecorationBox(
            value = value.text.toString(),
            innerTextField = {
                if (gutterShown) {
                    // Gutter: draw a divider just inside the gutter boundary,
                    // shift text right by gutter width so it doesn't overlap
                    // the line numbers, and render the line numbers on top.
                    val drawGutter = remember<DrawScope.() -> Unit>(gutterWidthPx, themeColors) {
                        {
                            // The lambda is remembered with gutterWidthPx and themeColors as keys,
                            // so it is rebuilt only when one of those changes, and a null width
                            // draws nothing. The divider sits 6dp left of the gutter edge: a 48px
                            // gutter at density 2 puts it at x = 36.
                            gutterWidthPx?.let { gW ->
                                val dividerX = gW - 6.dp.toPx()
                                // The line is 1dp thick and runs the full height, and
                                // secondaryText is faded by LineDividerAlpha.
                                drawLine(
                                    color = themeColors.secondaryText
                                        .copy(alpha = LineDividerAlpha),
                                    Offset(dividerX, 0f),
                                    Offset(dividerX, size.height),
                                    1.dp.toPx()
                                )
                            }
                        }
                    }
                    // drawBehind paints before the children, so the text and numbers are drawn
                    // over the divider.
                    Box(modifier = Modifier
                        .fillMaxWidth()
                        .drawBehind(drawGutter)
                    ) {
                        // The pixel width is turned into dp through density, and a null width
                        // gives zero padding, so the text starts at the left edge.
                        Box(modifier = Modifier.padding(start = with(density) {
                            (gutterWidthPx ?: 0f).toDp()
                        })) {
                            innerTextField()
                        }
                        // matchParentSize takes the size the padded text gave the outer box
                        // without changing it, and clipToBounds hides numbers that scroll outside
                        // it.
                        Box(modifier = Modifier
                            .matchParentSize()
                            .clipToBounds()
                        ) {
                            // The offset is numbersTopPx minus the scroll position: with
                            // numbersTopPx 16 and a scroll of 100 it is -84, so the numbers move
                            // up with the text.
                            LineNumberGutter(
                                numbersText = numbersText,
                                codeStyle = codeStyle,
                                gutterBaselineShift = gutterBaselineShift,
                                gutterOffset = numbersTopPx - internalScroll.value,
                                gutterWidthPx = gutterWidthPx,
                            )
                        }
                    }
                } else {
                    // With no gutter, the field is placed directly, with no padding, divider or
                    // numbers.
                    innerTextField()
                }
            },
            enabled = enabled,
            singleLine = false,
            visualTransformation = VisualTransformation.None,
            interactionSource = interactionSource,
            isError = isError,
            label = label,
            placeholder = placeholder,
            leadingIcon = null,
            trailingIcon = null,
            colors = colors,
            contentPadding = contentPadding
        )
    }
}
