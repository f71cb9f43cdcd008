/*
 * Builds a Compose form for editing one replace rule held by a shared view model. The screen
 * collects the view model's rule, copies each property into its own FieldState or boolean, and
 * lets the user edit those local copies. Nothing goes back out until save or copy assembles a new
 * ReplaceRule from that state through buildReplaceRule. Focus tracking records the last field that
 * gained focus, so hardware shortcuts and the keyboard toolbar can insert, undo and redo in it.
 * Pasting a rule refills the same local state without saving it.
 */
package io.legado.app.ui.replace

import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import io.legado.app.data.entities.ReplaceRule
import io.legado.app.ui.compose.component.AppCheckbox
import io.legado.app.ui.compose.component.AppTextField
import io.legado.app.ui.compose.component.AppTitleBar
import io.legado.app.ui.compose.component.OverflowMenu
import io.legado.app.ui.compose.component.code.KeyboardToolbar
import io.legado.app.ui.compose.component.code.KeyboardToolbarState
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.replace.edit.ReplaceEditViewModelShared
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.action_save
import legado.ui.generated.resources.copy_rule
import legado.ui.generated.resources.ic_save
import legado.ui.generated.resources.paste_rule
import legado.ui.generated.resources.group
import legado.ui.generated.resources.help
import legado.ui.generated.resources.ic_help
import legado.ui.generated.resources.replace_exclude_scope
import legado.ui.generated.resources.replace_rule
import legado.ui.generated.resources.replace_rule_edit
import legado.ui.generated.resources.replace_rule_summary
import legado.ui.generated.resources.replace_scope
import legado.ui.generated.resources.replace_to
import legado.ui.generated.resources.scope_content
import legado.ui.generated.resources.scope_title
import legado.ui.generated.resources.timeout_millisecond
import legado.ui.generated.resources.use_regex
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * Callers supply navigation and clipboard hooks. onPasteRule is handed a callback, and the form is
 * refilled only when that callback is invoked with the parsed rule.
 */
@Composable
fun ReplaceEditScreen(
    viewModel: ReplaceEditViewModelShared,
    onBack: () -> Unit,
    onSaved: () -> Unit,
    onCopyRule: (ReplaceRule) -> Unit,
    onPasteRule: ((ReplaceRule) -> Unit) -> Unit,
    onHelp: () -> Unit,
    modifier: Modifier = Modifier,
    onShowKeyboardConfig: () -> Unit = {},
    requestFocusSignal: Flow<Unit> = emptyFlow()
) {
    // While the rule is null the form keeps its initial empty values, because the effect below
    // fills fields only for a non-null rule.
    val rule by viewModel.state.collectAsState()
    val name = remember { FieldState() }
    val group = remember { FieldState() }
    val pattern = remember { FieldState() }
    val replacement = remember { FieldState() }
    val scope = remember { FieldState() }
    val excludeScope = remember { FieldState() }
    // Timeout is edited as text, and buildReplaceRule turns it back into a number.
    val timeout = remember { FieldState() }
    var useRegex by remember { mutableStateOf(false) }
    var scopeTitle by remember { mutableStateOf(false) }
    // Until a loaded rule overwrites them, these defaults describe a rule that applies to content
    // but not to titles.
    var scopeContent by remember { mutableStateOf(true) }

    // Holds the last field that gained focus. It is only ever set to a field and never cleared, so
    // the toolbar and shortcuts keep acting on that field after focus moves elsewhere.
    var focusedField by remember { mutableStateOf<FieldState?>(null) }
    val keyboardState = remember { KeyboardToolbarState() }

    // Attached to the outer Column so the screen itself can hold focus and receive key events
    // before any field is focused.
    val rootFocusRequester = remember { FocusRequester() }

    // Runs once on first composition. runCatching keeps a failed focus request from throwing out
    // of the effect.
    LaunchedEffect(Unit) {
        runCatching { rootFocusRequester.requestFocus() }
    }

    // Each emission of the signal asks for root focus again. Supplying a different flow restarts
    // the collection.
    LaunchedEffect(requestFocusSignal) {
        requestFocusSignal.collect { runCatching { rootFocusRequester.requestFocus() } }
    }

    // Runs again whenever the view model emits a new rule, so each new value overwrites every
    // field, including edits not yet saved. Nullable text properties become empty strings, and the
    // timeout is shown as its decimal text.
    LaunchedEffect(rule) {
        rule?.let { r ->
            name.reset(r.name)
            group.reset(r.group ?: "")
            pattern.reset(r.pattern)
            useRegex = r.isRegex
            replacement.reset(r.replacement)
            scopeTitle = r.scopeTitle
            scopeContent = r.scopeContent
            scope.reset(r.scope ?: "")
            excludeScope.reset(r.excludeScope ?: "")
            timeout.reset(r.timeoutMillisecond.toString())
        }
    }

    // Reads the local state when the lambda is called, so the built rule reflects the latest
    // edits. onSaved is passed on to the view model's save.
    val save = { viewModel.save(buildReplaceRule(rule, name, group, pattern, replacement, scope, excludeScope, timeout, useRegex, scopeTitle, scopeContent), onSaved) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .imePadding()
            .navigationBarsPadding()
            .focusRequester(rootFocusRequester)
            .onPreviewKeyEvent { event ->
                // Ctrl+Z undoes, Ctrl+Shift+Z and Ctrl+Y redo in the focused field
                if (event.type != KeyEventType.KeyDown || !event.isCtrlPressed) return@onPreviewKeyEvent false
                // The Shift case must come before plain Z, or Ctrl+Shift+Z would match the undo
                // branch. Each branch returns true, consuming the key, only when some field has
                // been focused; otherwise the key passes on.
                when {
                    event.key == Key.Z && event.isShiftPressed -> { focusedField?.redo(); focusedField != null }
                    event.key == Key.Z -> { focusedField?.undo(); focusedField != null }
                    event.key == Key.Y -> { focusedField?.redo(); focusedField != null }
                    else -> false
                }
            }
            .focusable(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        AppTitleBar(
            title = stringResource(Res.string.replace_rule_edit),
            onBack = onBack,
        ) {
            // Saves the rule assembled from the current form state.
            IconButton(onClick = save) { Icon(painterResource(Res.drawable.ic_save), stringResource(Res.string.action_save), tint = AppTheme.colors.primaryText) }
            // Copy does nothing until a rule has loaded. Otherwise the loaded rule is the base, so
            // properties the form doesn't edit keep their loaded values.
            OverflowMenu { dismiss ->
                DropdownMenuItem(onClick = {
                    dismiss()
                    rule?.let { onCopyRule(buildReplaceRule(it, name, group, pattern, replacement, scope, excludeScope, timeout, useRegex, scopeTitle, scopeContent)) }
                }) { Text(stringResource(Res.string.copy_rule), color = AppTheme.colors.primaryText) }
                // Paste only refills the local form state from the rule handed to the callback.
                // The view model's rule stays unchanged until save.
                DropdownMenuItem(onClick = {
                    dismiss()
                    onPasteRule { upRule ->
                        name.reset(upRule.name); group.reset(upRule.group ?: ""); pattern.reset(upRule.pattern)
                        useRegex = upRule.isRegex; replacement.reset(upRule.replacement)
                        scopeTitle = upRule.scopeTitle; scopeContent = upRule.scopeContent
                        scope.reset(upRule.scope ?: ""); excludeScope.reset(upRule.excludeScope ?: "")
                        timeout.reset(upRule.timeoutMillisecond.toString())
                    }
                }) { Text(stringResource(Res.string.paste_rule), color = AppTheme.colors.primaryText) }
            }
        }

        val scrollState = rememberScrollState()

        // weight(1f) gives the scrolling form all the height left between the title bar and the
        // keyboard toolbar, which keeps the toolbar pinned at the bottom.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(scrollState)
                .padding(horizontal = AppTheme.DesignTokens.spacingDefault),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Each field reports itself when it gains focus, which is how focusedField stays
            // current.
            FormField(name, stringResource(Res.string.replace_rule_summary), onFocusChanged = { focusedField = it })
            FormField(group, stringResource(Res.string.group), onFocusChanged = { focusedField = it })
            FormField(pattern, stringResource(Res.string.replace_rule), onFocusChanged = { focusedField = it })
            UseRegexRow(useRegex = useRegex, onToggle = { useRegex = !useRegex }, onHelp = onHelp)
            FormField(replacement, stringResource(Res.string.replace_to), onFocusChanged = { focusedField = it })
            ScopeCheckRow(scopeTitle, scopeContent, { scopeTitle = it }, { scopeContent = it })
            FormField(scope, stringResource(Res.string.replace_scope), onFocusChanged = { focusedField = it })
            FormField(excludeScope, stringResource(Res.string.replace_exclude_scope), onFocusChanged = { focusedField = it })
            // Number mode restricts this field to digits and requests a numeric keyboard.
            FormField(timeout, stringResource(Res.string.timeout_millisecond), number = true, onFocusChanged = { focusedField = it })
        }

        // Toolbar actions go to the last focused field and do nothing while no field has been
        // focused yet.
        KeyboardToolbar(
            state = keyboardState,
            onInsert = { text -> focusedField?.insertAtCursor(text) },
            onUndo = { focusedField?.undo() },
            onRedo = { focusedField?.redo() },
            onOpenConfig = onShowKeyboardConfig,
        ) { null }
    }
}

/**
 * Routes every edit through FieldState.onChange. In number mode non-digits are dropped before
 * storing, so typing or pasting "3,000ms" leaves "3000".
 */
@Composable
private fun FormField(field: FieldState, label: String, number: Boolean = false, onFocusChanged: (FieldState) -> Unit) {
    // Only gaining focus is reported, never losing it.
    AppTextField(
        value = field.value,
        onValueChange = { newValue ->
            field.onChange(if (number) newValue.copy(text = newValue.text.filter { it.isDigit() }) else newValue)
        },
        modifier = Modifier.fillMaxWidth().onFocusChanged { if (it.isFocused) onFocusChanged(field) },
        label = label,
        keyboardOptions = if (number) KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default,
    )
}

/**
 * The checkbox has no handler of its own, so the whole label row toggles it. weight(1f) pushes the
 * help button to the end of the row.
 */
@Composable
private fun UseRegexRow(useRegex: Boolean, onToggle: () -> Unit, onHelp: () -> Unit) {
    val c = AppTheme.colors
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Row(Modifier.weight(1f).clickable { onToggle() }, verticalAlignment = Alignment.CenterVertically) {
            AppCheckbox(checked = useRegex, onCheckedChange = null)
            Text(text = stringResource(Res.string.use_regex), color = c.primaryText, modifier = Modifier.padding(start = AppTheme.DesignTokens.spacingXs))
        }
        IconButton(onClick = onHelp) { Icon(painterResource(Res.drawable.ic_help), stringResource(Res.string.help), modifier = Modifier.size(24.dp), tint = c.primaryText) }
    }
}

/**
 * Each checkbox and its label form one clickable row that reports the negated current value. The
 * two flags change independently, so both can end up off.
 */
@Composable
private fun ScopeCheckRow(scopeTitle: Boolean, scopeContent: Boolean, onScopeTitleChange: (Boolean) -> Unit, onScopeContentChange: (Boolean) -> Unit) {
    val c = AppTheme.colors
    Row(verticalAlignment = Alignment.CenterVertically) {
        Row(Modifier.clickable { onScopeTitleChange(!scopeTitle) }, verticalAlignment = Alignment.CenterVertically) {
            AppCheckbox(checked = scopeTitle, onCheckedChange = null)
            Text(text = stringResource(Res.string.scope_title), color = c.primaryText, modifier = Modifier.padding(start = AppTheme.DesignTokens.spacingXs))
        }
        Spacer(Modifier.width(AppTheme.DesignTokens.spacingMd))
        Row(Modifier.clickable { onScopeContentChange(!scopeContent) }, verticalAlignment = Alignment.CenterVertically) {
            AppCheckbox(checked = scopeContent, onCheckedChange = null)
            Text(text = stringResource(Res.string.scope_content), color = c.primaryText, modifier = Modifier.padding(start = AppTheme.DesignTokens.spacingXs))
        }
    }
}

/**
 * Starts from the loaded rule, or from a default ReplaceRule when none has loaded, and overwrites
 * only the properties the form edits, so every other property of base carries over. Empty group,
 * scope and excludeScope are stored as empty strings rather than null. An empty timeout falls back
 * to 3000: "" gives 3000, while "1500" gives 1500.
 */
private fun buildReplaceRule(
    base: ReplaceRule?,
    name: FieldState, group: FieldState, pattern: FieldState, replacement: FieldState,
    scope: FieldState, excludeScope: FieldState, timeout: FieldState,
    useRegex: Boolean, scopeTitle: Boolean, scopeContent: Boolean,
): ReplaceRule = (base ?: ReplaceRule()).copy(
    name = name.text,
    group = group.text,
    pattern = pattern.text,
    replacement = replacement.text,
    scope = scope.text,
    scopeTitle = scopeTitle,
    scopeContent = scopeContent,
    excludeScope = excludeScope.text,
    isRegex = useRegex,
    timeoutMillisecond = timeout.text.ifEmpty { "3000" }.toLong(),
)
