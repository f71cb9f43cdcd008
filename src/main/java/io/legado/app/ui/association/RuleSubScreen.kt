/*
 * Rule subscriptions: saved URLs of shared book sources or rules, each with the kind it holds.
 * Opening one fetches it into that kind's import dialog. Kept as JSON in the data folder.
 */
package io.legado.app.ui.association

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import io.legado.app.help.coroutine.Coroutine
import io.legado.app.help.file.AppFilesDirs
import io.legado.app.ui.compose.component.AlertButton
import io.legado.app.ui.compose.component.AppAlertDialog
import io.legado.app.ui.compose.component.AppDropdownMenu
import io.legado.app.ui.compose.component.AppTitleBar
import io.legado.app.ui.compose.component.AppUnderlineTextField
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.root.ScreenModel
import io.legado.app.utils.KS_JSON
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.book_source
import legado.ui.generated.resources.cancel
import legado.ui.generated.resources.delete
import legado.ui.generated.resources.dict_rule
import legado.ui.generated.resources.edit
import legado.ui.generated.resources.ic_more_vert
import legado.ui.generated.resources.name
import legado.ui.generated.resources.ok
import legado.ui.generated.resources.replace_rule_title
import legado.ui.generated.resources.rule_subscription
import legado.ui.generated.resources.rule_subscription_empty
import legado.ui.generated.resources.source_filter_rule
import legado.ui.generated.resources.txt_toc_rule
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import java.io.File

/** [kind] is one of [ruleImportKinds]. */
@Serializable
data class RuleSub(val id: Long = System.currentTimeMillis(), val name: String = "", val url: String = "", val kind: String = "bookSource")

/**
 * Holds the subscription list for the screen. It is decoded once from the JSON file when the model
 * is created and exposed read-only as subs. It changes only through save and delete, and both go
 * through write.
 */
class RuleSubViewModel : ScreenModel {
    /**
     * This is a getter, so the path is built from AppFilesDirs each time it is read rather than
     * once at construction.
     */
    private val file get() = File(AppFilesDirs.get().dataDir, "ruleSubs.json")
    private val serializer = ListSerializer(RuleSub.serializer())
    /**
     * If the file is absent or its JSON does not decode, the model starts with an empty list
     * instead of throwing from its constructor.
     */
    private val _subs = MutableStateFlow(runCatching { KS_JSON.decodeFromString(serializer, file.readText()) }.getOrDefault(emptyList()))
    val subs: StateFlow<List<RuleSub>> = _subs.asStateFlow()

    /** Adds [sub], or replaces the one with its id. */
    fun save(sub: RuleSub) = write(_subs.value.let { l -> if (l.any { it.id == sub.id }) l.map { if (it.id == sub.id) sub else it } else l + sub })
    /**
     * Keeps every entry whose id differs from sub's. If no id matches, the list is unchanged, but
     * the file is still rewritten.
     */
    fun delete(sub: RuleSub) = write(_subs.value.filter { it.id != sub.id })

    /** Written outside the screen's scope, so leaving the screen does not cut the write short. */
    private fun write(list: List<RuleSub>) = synchronized(this) {
        // The flow is updated at once, so the screen sees the new list before the file write has
        // run.
        _subs.value = list
        // The background task encodes _subs.value as it stands when the task runs, not the list
        // argument. When writes overlap, each one writes the newest list.
        Coroutine.async { synchronized(this) { file.writeText(KS_JSON.encodeToString(serializer, _subs.value)) } }
    }
}

/**
 * Draws the given list and reports open, save and delete through its callbacks. It holds no list
 * of its own; its only state is which sub, if any, is being edited.
 */
@Composable
fun RuleSubScreen(
    subs: List<RuleSub>,
    onBack: () -> Unit,
    onOpen: (RuleSub) -> Unit,
    onSave: (RuleSub) -> Unit,
    onDelete: (RuleSub) -> Unit,
) {
    val c = AppTheme.colors
    // A null value means no dialog is shown. The add button sets a fresh RuleSub with a new
    // time-based id and kind "bookSource", so saving it appends. Edit sets an existing sub, so
    // saving it replaces the entry with the same id.
    var editing by remember { mutableStateOf<RuleSub?>(null) }
    Column(Modifier.fillMaxSize()) {
        AppTitleBar(stringResource(Res.string.rule_subscription), onBack) {
            IconButton(onClick = { editing = RuleSub() }, content = ComposableSingletonsRuleSubScreenKt.addIcon)
        }
        // The empty hint sits above the list; the LazyColumn still takes the remaining height
        // through weight(1f).
        if (subs.isEmpty()) Text(stringResource(Res.string.rule_subscription_empty), Modifier.padding(AppTheme.DesignTokens.spacingXl), color = c.secondaryText)
        LazyColumn(Modifier.weight(1f)) {
            // Rows are keyed by id, so each row's remembered menu flag stays with its sub when
            // entries are removed or reordered.
            items(subs, key = { it.id }) { sub ->
                var menu by remember { mutableStateOf(false) }
                // Clicking anywhere on the row opens the sub; the overflow button inside the row
                // handles its own clicks.
                Row(
                    Modifier.fillMaxWidth().clickable { onOpen(sub) }.padding(start = AppTheme.DesignTokens.spacingDefault),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        // An empty name falls back to the URL, so a sub saved without a name shows
                        // its URL on both lines.
                        Text(sub.name.ifEmpty { sub.url }, color = c.primaryText, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // The second line is the kind's label, two spaces, then the URL.
                        Text("${kindLabel(sub.kind)}  ${sub.url}", color = c.secondaryText, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    // The Box anchors the dropdown to the overflow button.
                    Box {
                        IconButton(onClick = { menu = true }) { Icon(painterResource(Res.drawable.ic_more_vert), null, tint = c.primaryText) }
                        AppDropdownMenu(menu, { menu = false }) {
                            // Each item closes the menu before acting, so the menu is gone when
                            // the dialog or deletion takes over.
                            DropdownMenuItem(onClick = { menu = false; editing = sub }) { Text(stringResource(Res.string.edit), color = c.primaryText) }
                            DropdownMenuItem(onClick = { menu = false; onDelete(sub) }) { Text(stringResource(Res.string.delete), color = c.primaryText) }
                        }
                    }
                }
            }
        }
    }
    // The dialog is composed after the Column, so it draws over the list. Clearing editing removes
    // it, and onSave is passed through unchanged.
    editing?.let { sub -> RuleSubEditDialog(sub, { editing = null }, onSave) }
}

/**
 * Edits a working copy of sub. Name, URL and kind live in local state and only the confirm button
 * builds the result with sub.copy. This keeps the id, so the model replaces rather than appends;
 * cancel simply drops the local state.
 */
@Composable
private fun RuleSubEditDialog(sub: RuleSub, onDismiss: () -> Unit, onSave: (RuleSub) -> Unit) {
    // These remember calls have no key, so the fields are seeded from sub only when the dialog
    // enters composition.
    var name by remember { mutableStateOf(sub.name) }
    var url by remember { mutableStateOf(sub.url) }
    var kind by remember { mutableStateOf(sub.kind) }
    var kindMenu by remember { mutableStateOf(false) }
    // Confirm stays disabled while the URL is blank, and both fields are trimmed on save, so a
    // saved sub always has a non-empty URL.
    AppAlertDialog(
        onDismissRequest = onDismiss,
        title = stringResource(Res.string.rule_subscription),
        confirmButton = AlertButton(stringResource(Res.string.ok), enabled = url.isNotBlank()) {
            onSave(sub.copy(name = name.trim(), url = url.trim(), kind = kind))
        },
        dismissButton = AlertButton(stringResource(Res.string.cancel)),
    ) {
        Column(Modifier.padding(horizontal = AppTheme.DesignTokens.spacingDefault)) {
            Box {
                // The row shows the current kind's label in the accent colour and opens the kind
                // menu when clicked.
                Text(kindLabel(kind), Modifier.fillMaxWidth().clickable { kindMenu = true }.padding(vertical = AppTheme.DesignTokens.spacingDefault), color = AppTheme.colors.accent)
                AppDropdownMenu(kindMenu, { kindMenu = false }) {
                    // Lists every entry of ruleImportKinds in its order; picking one sets kind and
                    // closes the menu.
                    ruleImportKinds.forEach { k -> DropdownMenuItem(onClick = { kind = k; kindMenu = false }) { Text(kindLabel(k), color = AppTheme.colors.primaryText) } }
                }
            }
            AppUnderlineTextField(name, { name = it }, Modifier.fillMaxWidth(), label = stringResource(Res.string.name), singleLine = true)
            AppUnderlineTextField(url, { url = it }, Modifier.fillMaxWidth(), label = "URL", singleLine = true)
        }
    }
}

/**
 * Maps a kind string to its label resource. Any unlisted string, including "bookSource", falls
 * through to the book source label.
 */
@Composable
private fun kindLabel(kind: String) = stringResource(
    when (kind) {
        "replaceRule" -> Res.string.replace_rule_title
        "txtTocRule" -> Res.string.txt_toc_rule
        "dictRule" -> Res.string.dict_rule
        "sourceFilterRule" -> Res.string.source_filter_rule
        else -> Res.string.book_source
    }
)
