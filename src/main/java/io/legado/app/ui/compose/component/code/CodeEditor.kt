/*
 * The code editor: syntax colouring by regex rules, an editor state with undo and auto-indent,
 * search highlighting, and the text field. The field draws coloured text under transparent
 * editable text, so the cursor and selection stay the text field's own.
 */
package io.legado.app.ui.compose.component.code

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.input.InputTransformation
import androidx.compose.foundation.text.input.TextFieldDecorator
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.legado.app.ui.compose.component.appTextFieldColors
import io.legado.app.ui.compose.theme.AppTheme
import kotlin.math.roundToInt

/**
 * One colouring rule: every match of the regex gets the style. A rule's place in the scheme's list
 * decides ties in highlight.
 */
data class CodeSyntaxRule(val regex: Regex, val style: SpanStyle)

/** Matches are taken left to right; of matches starting at one place, the earlier rule wins. */
fun CodeSyntaxScheme.highlight(code: String): AnnotatedString = buildAnnotatedString {
    append(code)
    /**
     * Holds, for each rule, a cached match; null once that rule finds nothing more. Each regex is
     * searched again only when its cached match starts before pos.
     */
    val next = rules.map { it.regex.find(code) }.toMutableList()
    var pos = 0
    /**
     * Using <= lets the last pass run at the very end of the text. The loop leaves through the
     * break once no rule has a match left.
     */
    while (pos <= code.length) {
        // A cached match that starts before pos is searched again from pos. Such a match lies
        // inside or across a span already styled. A null entry compares as pos, which is not below
        // pos, so finished rules are skipped. Example with the text '//' in quotes: the string
        // rule matches 0..3 and the comment rule 1..3. The string wins and pos becomes 4. The
        // comment match at 1 is then searched again from 4, finds nothing, and the slashes keep
        // the string colour.
        next.indices.forEach { i -> if ((next[i]?.range?.first ?: pos) < pos) next[i] = rules[i].regex.find(code, pos) }
        // Picks the cached match that starts first. minByOrNull keeps the first of equal keys, so
        // the lower-indexed rule wins ties.
        val i = next.indices.filter { next[it] != null }.minByOrNull { next[it]!!.range.first } ?: break
        val r = next[i]!!.range
        // A pattern that can match zero characters may return an empty range; such a range adds no
        // style.
        if (!r.isEmpty()) addStyle(rules[i].style, r.first, r.last + 1)
        // pos jumps past the match, or one character past an empty match, so each pass advances
        // and the loop ends.
        pos = maxOf(r.last + 1, r.first + 1)
    }
}

/** Rules for the JS, JSON, CSS/XPath and template text found in source rules. */
@Composable
fun rememberFullCodeSyntax(): CodeSyntaxScheme {
    // The scheme is rebuilt only when the theme flips between dark and light. Each rebuild is a
    // new instance, so callers keyed on the scheme recompute their highlighting.
    val dark = AppTheme.colors.isDark
    return remember(dark) {
        // Chooses the night or the day ARGB value according to the dark flag captured when the
        // scheme was built.
        fun c(day: Long, night: Long) = SpanStyle(color = Color(if (dark) night else day))
        // List order matters, because earlier rules win ties and styled text is never coloured
        // again. Comments come first, then strings, template markers, keywords and numbers. A line
        // such as // return 1 is therefore all comment colour, and a string that contains the word
        // var stays string colour.
        CodeSyntaxScheme(
            listOf(
                CodeSyntaxRule(Regex("//[^\n]*|/\\*[\\s\\S]*?\\*/"), c(0xFF8A8A8A, 0xFF7F848E)),
                CodeSyntaxRule(Regex("\"(?:\\\\.|[^\"\\\\\n])*\"|'(?:\\\\.|[^'\\\\\n])*'|`[^`]*`"), c(0xFF2E7D32, 0xFF98C379)),
                CodeSyntaxRule(Regex("<js>|</js>|@js:|@css:|@json:|@XPath:|@get:|@put:|\\{\\{|}}|##|&&|\\|\\||%%"), c(0xFFC2185B, 0xFFE06C75)),
                CodeSyntaxRule(
                    Regex("\\b(?:var|let|const|function|return|if|else|for|while|do|new|this|true|false|null|undefined|try|catch|throw|typeof|in|of|break|continue)\\b"),
                    c(0xFF1565C0, 0xFFC678DD),
                ),
                CodeSyntaxRule(Regex("\\b\\d+(?:\\.\\d+)?\\b"), c(0xFFEF6C00, 0xFFD19A66)),
            )
        )
    }
}

/**
 * Recomputes only when the code text or the scheme instance changes.
 */
@Composable
fun rememberHighlightedCode(code: String, syntax: CodeSyntaxScheme): AnnotatedString =
    remember(code, syntax) { syntax.highlight(code) }

/** Edits of one code text; a new line keeps the indent of the line before it. */
@OptIn(ExperimentalFoundationApi::class)
class CodeEditorState(initial: String, val original: String) {
    /**
     * Holds the text, the selection and the undo history that undo and redo use.
     */
    val textFieldState = TextFieldState(initial)
    /**
     * Builds a new TextFieldValue from the current text and selection at every read; it is a
     * snapshot and does not update later.
     */
    val value get() = TextFieldValue(textFieldState.text.toString(), textFieldState.selection)
    /**
     * Runs on user edits before they are committed. Its replace call adds the indent as part of
     * the same edit.
     */
    val inputTransformation = InputTransformation {
        val sel = selection
        // Acts only when the caret is collapsed, the edit consists of a single change, and the
        // character just before the caret is a newline. This is what happens right after Enter is
        // typed. Selections, multi-part edits and edits at offset 0 pass through untouched.
        if (!sel.collapsed || sel.start == 0 || changes.changeCount != 1 || asCharSequence()[sel.start - 1] != '\n') return@InputTransformation
        val text = asCharSequence()
        // Searching back from two characters before the caret skips the newline just typed and
        // finds the start of the previous line. With "  a" followed by a newline and the caret at
        // 4, lastIndexOf('\n', 2) is -1, so lineStart is 0.
        val lineStart = text.lastIndexOf('\n', sel.start - 2) + 1
        // Copies only the leading spaces and tabs of the previous line. In the example, "  a"
        // gives an indent of two spaces, which is inserted at the caret.
        val indent = text.substring(lineStart, sel.start - 1).takeWhile { it == ' ' || it == '\t' }
        if (indent.isNotEmpty()) replace(sel.start, sel.start, indent)
    }

    /**
     * Replaces the selection, or inserts at a collapsed caret, and leaves the caret right after
     * the inserted text. With selection 3..6 and text "()", the text lands at 3..5 and the caret
     * at 5. As a programmatic edit it does not go through inputTransformation, so inserting a
     * newline here adds no indent.
     */
    fun insertAtCursor(text: String) = textFieldState.edit {
        val start = selection.min
        replace(start, selection.max, text)
        selection = TextRange(start + text.length)
    }

    /**
     * Undo and redo act on the history kept inside textFieldState; this class keeps no history of
     * its own.
     */
    fun undo() = textFieldState.undoState.undo()
    fun redo() = textFieldState.undoState.redo()
}

/**
 * Keyed only on original. A new initial with the same original keeps the existing state and its
 * edits; a change of original starts a fresh state.
 */
@Composable
fun rememberCodeEditorState(initial: String, original: String): CodeEditorState =
    remember(original) { CodeEditorState(initial, original) }

/** The search word of an editor and which of its matches is current. */
class CodeSearchHighlightState {
    /**
     * Snapshot state, so CodeTextField, which reads query and current, recomposes its highlighting
     * when they change.
     */
    var query by mutableStateOf("")
    /**
     * -1 means no match is current.
     */
    var current by mutableIntStateOf(-1)

    /**
     * Case-insensitive, non-overlapping matches: after each hit the search resumes just past it.
     * Query "aa" in "aaaa" gives 0..1 and 2..3, not 1..2. An empty query gives no matches. Nothing
     * is cached; every call scans the whole text.
     */
    fun matches(text: CharSequence): List<IntRange> {
        if (query.isEmpty()) return emptyList()
        val out = ArrayList<IntRange>()
        var i = text.indexOf(query, ignoreCase = true)
        while (i >= 0) {
            out += i until i + query.length
            i = text.indexOf(query, i + query.length, ignoreCase = true)
        }
        return out
    }
}

/** What the toolbar's search drives: find, step through matches (selecting each), close. */
class CodeEditorSearchTarget(
    private val editor: CodeEditorState,
    private val highlight: CodeSearchHighlightState,
    private val onClearFocus: () -> Unit,
) {
    /**
     * Makes current the first match at or after the start of the selection. If every match lies
     * before the caret, it wraps to match 0. With no matches, current becomes -1. With matches at
     * 2 and 10, a caret at 5 picks index 1 and a caret at 12 picks index 0.
     */
    fun search(query: String) {
        highlight.query = query
        val cursor = editor.textFieldState.selection.min
        val all = highlight.matches(editor.textFieldState.text)
        select(all.indexOfFirst { it.first >= cursor }.takeIf { it >= 0 } ?: if (all.isEmpty()) -1 else 0)
    }

    fun next() = step(1)
    fun previous() = step(-1)

    /**
     * Clearing the query removes every search highlight. The editor's selection is left as it was.
     */
    fun close() {
        highlight.query = ""
        highlight.current = -1
    }

    /** Hands the keyboard to the search box. */
    fun leaveEditor() = onClearFocus()

    /**
     * Matches are recounted on the current text, and the index wraps in both directions. With 3
     * matches, current 0 and d -1, the result is (-1 % 3 + 3) % 3 = 2. From current -1 with d 1
     * the result is 0.
     */
    private fun step(d: Int) {
        val n = highlight.matches(editor.textFieldState.text).size
        if (n > 0) select(((highlight.current + d) % n + n) % n)
    }

    /**
     * current is stored even when no match has that index, for example -1. In that case the
     * selection is not changed. Otherwise the match becomes the selection, ending just after its
     * last character.
     */
    private fun select(index: Int) {
        highlight.current = index
        val range = highlight.matches(editor.textFieldState.text).getOrNull(index) ?: return
        editor.textFieldState.edit { selection = TextRange(range.first, range.last + 1) }
    }
}

internal const val LineDividerAlpha = 0.3f

/**
 * Counts how many newlines an edit added (positive) or removed (negative), looking only at the
 * changed middle. With old "a\nb" and new "a\nx\nb", the common prefix is 2 and the common suffix
 * is 1. The middle "x\n" holds one newline and the old middle "" holds none, so the result is +1.
 */
internal fun newlineDelta(old: String, new: String): Int {
    var p = 0
    while (p < old.length && p < new.length && old[p] == new[p]) p++
    var s = 0
    // The suffix scan stops where the prefix ended, so the two never overlap. With old "aa" and
    // new "aaa", p is 2 and s must stay 0, leaving a middle of "a".
    while (s < old.length - p && s < new.length - p && old[old.length - 1 - s] == new[new.length - 1 - s]) s++
    return new.substring(p, new.length - s).count { it == '\n' } - old.substring(p, old.length - s).count { it == '\n' }
}

/**
 * The text is 12 dp narrower than the gutter, floored at zero, and a null gutter width gives width
 * 0. Numbers are right-aligned in the secondary text colour. They are shifted down by gutterOffset
 * plus gutterBaselineShift, rounded to whole pixels.
 */
@Composable
internal fun LineNumberGutter(
    numbersText: String,
    codeStyle: TextStyle,
    gutterBaselineShift: Float,
    gutterOffset: Float,
    gutterWidthPx: Float?,
) {
    val density = LocalDensity.current
    Text(
        numbersText,
        Modifier.width(with(density) { ((gutterWidthPx ?: 0f).toDp() - 12.dp).coerceAtLeast(0.dp) })
            .offset { IntOffset(0, (gutterOffset + gutterBaselineShift).roundToInt()) },
        style = codeStyle.copy(color = AppTheme.colors.secondaryText, textAlign = TextAlign.End),
    )
}

@Composable
fun CodeTextField(
    textFieldState: TextFieldState,
    syntax: CodeSyntaxScheme,
    inputTransformation: InputTransformation? = null,
    modifier: Modifier = Modifier,
    showLineNumbers: Boolean = true,
    fontSize: TextUnit = 13.sp,
    searchHighlight: CodeSearchHighlightState? = null,
) {
    val colors = AppTheme.colors
    val codeStyle = TextStyle(fontFamily = FontFamily.Monospace, fontSize = fontSize, color = colors.primaryText)
    // The String copy also keys the highlighting remember, so every edit rebuilds the coloured
    // text.
    val text = textFieldState.text.toString()
    val current = searchHighlight?.current
    // Query and current are keys too. Stepping to another match rebuilds the whole annotated
    // string, syntax colouring included. The current match gets 0.55 accent alpha and the others
    // 0.25.
    val highlighted = remember(text, syntax, searchHighlight?.query, current) {
        buildAnnotatedString {
            append(syntax.highlight(text))
            searchHighlight?.matches(text)?.forEachIndexed { i, r ->
                addStyle(SpanStyle(background = colors.accent.copy(alpha = if (i == current) 0.55f else 0.25f)), r.first, r.last + 1)
            }
        }
    }
    // Line count kept by collectLineCount; the gutter fits the widest number.
    val lineCount = remember { mutableIntStateOf(1) }
    val lastText = remember { mutableStateOf("") }
    val hasNewline = remember { mutableStateOf(false) }
    // Keyed on the state object, so the collector restarts only when a different TextFieldState is
    // passed.
    LaunchedEffect(textFieldState) { collectLineCount(textFieldState, lastText, lineCount, hasNewline) }
    val measurer = rememberTextMeasurer()
    // The number of digits in the line count, at least 1. For example, 1234 lines give 4.
    val digits = lineCount.intValue.coerceAtLeast(1).toString().length
    val density = LocalDensity.current
    // The gutter fits the widest possible number of that digit count: with 4 digits it measures
    // "9999" in the code font and adds 18 dp. It is null when line numbers are hidden.
    val gutterWidthPx = if (showLineNumbers) measurer.measure("9".repeat(digits), codeStyle).size.width + with(density) { 18.dp.toPx() } else null
    // The one ScrollState drives both the field's internal scrolling and the offset of the
    // coloured copy below, which keeps the two layers aligned.
    val scroll: ScrollState = rememberScrollState()
    val interaction = remember { MutableInteractionSource() }
    // Rebuilt at every composition. numbersText lists one number per line, for example "1\n2\n3"
    // for three lines.
    val codeDecorator = CodeTextFieldDecorator(
        value = textFieldState, enabled = true, interactionSource = interaction, isError = false, label = "",
        placeholder = "", colors = appTextFieldColors(), contentPadding = PaddingValues(8.dp), gutterShown = showLineNumbers,
        gutterWidthPx = gutterWidthPx, themeColors = colors, density = density,
        numbersText = (1..lineCount.intValue.coerceAtLeast(1)).joinToString("\n"), codeStyle = codeStyle,
        gutterBaselineShift = 0f, numbersTopPx = 0f, internalScroll = scroll,
    )
    // The field draws its own glyphs in transparent colour while still drawing the cursor and
    // selection. The coloured copy underneath shows through. Both layers use codeStyle, so their
    // glyphs occupy the same positions.
    BasicTextField(
        state = textFieldState,
        modifier = modifier,
        inputTransformation = inputTransformation,
        textStyle = codeStyle.copy(color = Color.Transparent),
        cursorBrush = SolidColor(colors.accent),
        interactionSource = interaction,
        scrollState = scroll,
        decorator = TextFieldDecorator { inner ->
            codeDecorator.Decoration {
                Box(Modifier.fillMaxWidth()) {
                    // Drawn before inner(), so it lies underneath. The negative scroll offset
                    // moves it with the field's scrolled content.
                    Text(highlighted, Modifier.fillMaxWidth().offset { IntOffset(0, -scroll.value) }, style = codeStyle)
                    inner()
                }
            }
        },
    )
}
