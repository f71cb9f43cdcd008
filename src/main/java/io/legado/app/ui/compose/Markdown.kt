/*
 * Selectable text and a small Markdown renderer (headings, lists, quotes, code, emphasis, links)
 * for the built-in help documents and notices.
 */
package io.legado.app.ui.compose

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import com.fleeksoft.ksoup.Ksoup
import com.fleeksoft.ksoup.nodes.Element
import com.fleeksoft.ksoup.nodes.Node
import com.fleeksoft.ksoup.nodes.TextNode
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import io.legado.app.ui.compose.theme.AppColors
import io.legado.app.ui.compose.theme.AppTheme

/** Basic HTML (emphasis, breaks, blocks, links, font colours) as styled text. */
fun String.toHtmlAnnotatedString(): AnnotatedString = buildAnnotatedString {
    // Walks the parsed tree depth first and appends into the enclosing builder. Text nodes are
    // appended as they are, while each element may open one style or link scope around its
    // children. Block elements are kept on lines of their own.
    fun walk(node: Node) {
        if (node is TextNode) { append(node.text()); return }
        // Nodes that are neither text nor elements are dropped.
        val e = node as? Element ?: return
        // Tags are compared in lower case, so <B> and <b> get the same style.
        val tag = e.tagName().lowercase()
        // A br adds a newline and returns before the block and style logic, so nothing inside it
        // is walked.
        if (tag == "br") { append('\n'); return }
        // A tr counts as a block, so each table row starts on a new line.
        val block = tag in setOf("p", "div", "li", "h1", "h2", "h3", "h4", "h5", "h6", "tr")
        // A block starts on a fresh line, but no newline is added at the very start or after one
        // already present. For example, "<p>a</p><p>b</p>" traces to "a\nb\n" rather than
        // "a\n\nb\n".
        if (block && length > 0 && toAnnotatedString().text.last() != '\n') append('\n')
        // Headings only turn bold and keep their size. For font and span, the color attribute is
        // read as hex after dropping "#", and the alpha byte is forced opaque: "#ff0000" gives
        // 0xFF0000, then 0xFFFF0000, which is red. A named colour such as "red" fails to parse and
        // adds no style.
        val style = when (tag) {
            "b", "strong", "h1", "h2", "h3", "h4", "h5", "h6" -> SpanStyle(fontWeight = FontWeight.Bold)
            "i", "em" -> SpanStyle(fontStyle = FontStyle.Italic)
            "u" -> SpanStyle(textDecoration = TextDecoration.Underline)
            "font", "span" -> e.attr("color").removePrefix("#").toLongOrNull(16)?.let { SpanStyle(color = Color(it or 0xFF000000)) }
            else -> null
        }
        // Only an a element with a non-empty href becomes a link. An href on any other tag is
        // ignored.
        val href = e.attr("href").takeIf { tag == "a" && it.isNotEmpty() }
        // The children are walked inside whichever scope the branch below opens.
        val children = { e.childNodes().forEach(::walk) }
        when {
            // An a element never gets a style from the branch above, so at most one of these
            // scopes wraps the children.
            href != null -> withLink(LinkAnnotation.Url(href)) { children() }
            style != null -> withStyle(style) { children() }
            else -> children()
        }
        // Closing the block with a newline makes any following inline text start on its own line.
        if (block) append('\n')
    }
    // Only the body's children are walked, so head content such as a title never appears in the
    // output.
    Ksoup.parse(this@toHtmlAnnotatedString).body().childNodes().forEach(::walk)
}

/** Text that can be selected and copied; scrolls when taller than its space. */
@Composable
fun SelectableText(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontFamily: FontFamily? = null,
) {
    // The scroll state is remembered inside this composable, so the scroll position is lost
    // whenever it leaves the composition.
    SelectionContainer(modifier.verticalScroll(rememberScrollState())) {
        Text(text, color = color, fontSize = fontSize, fontFamily = fontFamily)
    }
}

/**
 * Wraps a plain string in an AnnotatedString with no styles and delegates to the overload above.
 */
@Composable
fun SelectableText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontFamily: FontFamily? = null,
) = SelectableText(AnnotatedString(text), modifier, color, fontSize, fontFamily)

@Composable
fun MarkdownContentSelectable(content: String, modifier: Modifier = Modifier) {
    val colors = AppTheme.colors
    // The parse is keyed on both the content and the colours, so it reruns on a theme change as
    // well as on new text.
    val text = remember(content, colors) { markdownToAnnotatedString(content, colors) }
    SelectableText(text, modifier, colors.primaryText, 15.sp)
}

/**
 * The alternatives are tried in order at each position, so "**a**" matches as bold rather than as
 * italic around "*a*". The groups are: 1 and 2 for bold, 3 for code, 4 and 5 for link text and URL
 * (the URL has no spaces or ")"), and 6 and 7 for italic.
 */
private val inline = Regex("\\*\\*(.+?)\\*\\*|__(.+?)__|`([^`]+)`|\\[([^]]+)]\\(([^)\\s]+)\\)|\\*(.+?)\\*|_(.+?)_")

/**
 * Converts the text line by line, and every output line, blank ones included, ends with '\n'.
 * Inline markup is handled only inside headings, list items, quotes and plain lines.
 */
fun markdownToAnnotatedString(md: String, colors: AppColors): AnnotatedString = buildAnnotatedString {
    // Inline code spans and lines inside fenced blocks share this style.
    val code = SpanStyle(fontFamily = FontFamily.Monospace, background = colors.secondaryText.copy(alpha = 0.12f))
    // Copies the text between matches as it is and replaces each match with its inner text in the
    // matching style, dropping the markers.
    fun inlines(line: String) {
        var i = 0
        inline.findAll(line).forEach { m ->
            append(line.substring(i, m.range.first))
            // A group that did not take part in the match is empty, so the first non-empty group
            // picks the branch. Joining two groups therefore yields only the one that matched.
            val g = m.groupValues
            when {
                g[1].isNotEmpty() || g[2].isNotEmpty() -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(g[1] + g[2]) }
                g[3].isNotEmpty() -> withStyle(code) { append(g[3]) }
                // The link text is shown in the accent colour and opens group 5 as a URL.
                g[4].isNotEmpty() -> withLink(LinkAnnotation.Url(g[5], TextLinkStyles(SpanStyle(color = colors.accent)))) { append(g[4]) }
                else -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(g[6] + g[7]) }
            }
            // range.last is inclusive, hence the + 1.
            i = m.range.last + 1
        }
        append(line.substring(i))
    }
    // Stays set across lines until the next fence line, so an unclosed fence renders the rest of
    // the text as code.
    var inCode = false
    md.lines().forEach { raw ->
        val line = raw.trimEnd()
        // The order of these cases matters. The fence test runs first, so a fence inside code
        // closes it, and code lines skip every other rule.
        when {
            // The fence line itself, including any language name after it, is not output.
            line.trimStart().startsWith("```") -> { inCode = !inCode; return@forEach }
            // Code lines keep their original indentation and trailing spaces, and get no inline
            // parsing.
            inCode -> withStyle(code) { append(raw) }
            // Only a "#" at column 0 counts as a heading, and no space is required after it, so
            // "#tag" becomes a heading reading "tag".
            line.startsWith("#") -> {
                val level = line.takeWhile { it == '#' }.length
                // Sizes are 20sp for #, 18sp for ## and 16sp for ###; level 4 would give 14, which
                // is raised to 15.
                withStyle(SpanStyle(fontWeight = FontWeight.Bold, fontSize = (22 - 2 * level).coerceAtLeast(15).sp)) {
                    inlines(line.drop(level).trim())
                }
            }
            // A list item is "-", "*" or "+" plus a space after any indentation. A line such as "*
            // * *" is a rule instead, so it is excluded here and caught by the rule case.
            line.trimStart().let { (it.startsWith("- ") || it.startsWith("* ") || it.startsWith("+ ")) && !line.matches(Regex("\\s*([-*_]\\s*){3,}")) } -> {
                // Keeps the leading spaces, though not tabs, as indentation: "  - a" becomes "  •
                // a".
                append(line.takeWhile { it == ' ' } + "• ")
                inlines(line.trimStart().drop(2))
            }
            // Only a ">" at column 0 counts as a quote, and a single ">" is removed: "> > x" shows
            // as "> x".
            line.startsWith(">") -> withStyle(SpanStyle(color = colors.secondaryText)) { inlines(line.drop(1).trim()) }
            // Three or more of -, * or _, with optional spaces between them (for example "---" or
            // "- - -"), become a fixed-width line.
            line.matches(Regex("\\s*([-*_]\\s*){3,}")) -> append("────────")
            else -> inlines(line)
        }
        // Fence lines return early and never reach this point, so they leave no blank line behind.
        append('\n')
    }
}
