/*
 * Shows Markdown as non-selectable text in the theme colour, reusing the shared Markdown
 * converter.
 */
package io.legado.app.ui.compose.component

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import io.legado.app.ui.compose.markdownToAnnotatedString
import io.legado.app.ui.compose.theme.AppTheme

/** Markdown text (see markdownToAnnotatedString) in the theme's text colour. */
@Composable
fun AppMarkdownText(markdown: String, modifier: Modifier = Modifier) {
    val colors = AppTheme.colors
    // Cuts trailing whitespace, including the newline the converter adds after every line, so no
    // blank line is left below. subSequence keeps the styles of the range that remains.
    val text = remember(markdown, colors) { markdownToAnnotatedString(markdown, colors).let { it.subSequence(0, it.text.trimEnd().length) } }
    Text(text, modifier, color = colors.primaryText)
}
