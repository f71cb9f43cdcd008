/*
 * The source filter rules screen's state and model, and the dialog that edits one rule.
 */
package io.legado.app.ui.book.filter

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.SourceFilterRule
import io.legado.app.help.toast.Toasters
import io.legado.app.ui.association.RuleListModel
import io.legado.app.ui.compose.component.AppCheckbox
import io.legado.app.ui.compose.component.AppTextButton
import io.legado.app.ui.compose.component.AppUnderlineTextField
import io.legado.app.ui.compose.component.DialogTitleBar
import io.legado.app.ui.compose.theme.AppTheme
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.action_save
import legado.ui.generated.resources.name
import legado.ui.generated.resources.source_filter_rule_scope
import legado.ui.generated.resources.source_filter_rule
import legado.ui.generated.resources.source_filter_rule_pattern
import legado.ui.generated.resources.use_regex
import org.jetbrains.compose.resources.stringResource

/**
 * The rules, selected keys and search text put together in one value. The field order must match
 * the flows given to combine below, because the constructor is passed by reference.
 */
data class SourceFilterRuleUiState(
    val rules: List<SourceFilterRule> = emptyList(),
    val selected: Set<String> = emptySet(),
    val searchKey: String = "",
)

/**
 * The key type is String, the rule id. The base class gets the flow of every rule, the serializer
 * and the export file name, and it owns rules, selected, searchKey, scope and launch.
 */
class SourceFilterRuleViewModel : RuleListModel<SourceFilterRule, String>(
    AppDbProviders.get().sourceFilterRuleDao.flowAll(), SourceFilterRule.serializer(), "exportSourceFilterRule.json",
) {
    /**
     * A getter, so the provider is looked up again on each use instead of being captured once.
     */
    private val dao get() = AppDbProviders.get().sourceFilterRuleDao
    /**
     * Eagerly starts collecting when the model is built and keeps going until the scope ends.
     * Until all three flows have sent a value, readers see the empty default state.
     */
    val state: StateFlow<SourceFilterRuleUiState> =
        combine(rules, selected, searchKey, ::SourceFilterRuleUiState).stateIn(scope, SharingStarted.Eagerly, SourceFilterRuleUiState())

    /**
     * The id is the key used for selection, so selected holds ids, not whole rules.
     */
    override fun keyOf(r: SourceFilterRule) = r.id
    override fun orderOf(r: SourceFilterRule) = r.order
    /**
     * Returns a copy instead of changing the rule in place, and the base class writes it back
     * through update.
     */
    override fun withOrder(r: SourceFilterRule, order: Int) = r.copy(order = order)
    override fun withEnabled(r: SourceFilterRule, enabled: Boolean) = r.copy(enabled = enabled)
    /**
     * The match ignores case and looks at name, pattern and scope, with a null scope counted as
     * empty. An empty key matches every rule, because any text contains the empty string. For
     * example, the key "ad" matches the name "Ads".
     */
    override fun matches(r: SourceFilterRule, key: String) =
        r.name.contains(key, true) || r.pattern.contains(key, true) || r.scope.orEmpty().contains(key, true)
    /**
     * Spreads the list into the DAO's vararg, so the whole batch goes in one call.
     */
    override suspend fun update(list: List<SourceFilterRule>) = dao.update(*list.toTypedArray())
    override suspend fun delete(list: List<SourceFilterRule>) = dao.delete(*list.toTypedArray())

    /**
     * Deletes every row the DAO returns when the call runs, not just the rules shown after
     * filtering by search.
     */
    fun deleteAll() = launch { delete(dao.all()) }
}

/** Edits [rule] (null: a new rule of [scope]); a blank scope applies the rule to every source. */
@Composable
fun SourceFilterEditDialog(
    rule: SourceFilterRule?,
    scope: String?,
    onDismiss: () -> Unit,
    onSave: (SourceFilterRule) -> Unit,
) {
    // Each field is keyed on rule, so opening the dialog for another rule resets the inputs. A new
    // rule starts blank.
    var name by remember(rule) { mutableStateOf(rule?.name.orEmpty()) }
    var pattern by remember(rule) { mutableStateOf(rule?.pattern.orEmpty()) }
    var isRegex by remember(rule) { mutableStateOf(rule?.isRegex ?: false) }
    // A rule's own scope wins. A new rule starts with the scope passed in, or empty.
    var ruleScope by remember(rule) { mutableStateOf(rule?.scope ?: scope.orEmpty()) }
    val space = AppTheme.DesignTokens.spacingDefault
    Column(Modifier.fillMaxWidth()) {
        DialogTitleBar(title = stringResource(Res.string.source_filter_rule), onClose = onDismiss) {
            AppTextButton(stringResource(Res.string.action_save), onClick = {
                val error = when {
                    pattern.isEmpty() -> "The pattern is empty"
                    isRegex -> runCatching { Regex(pattern) }.exceptionOrNull()?.let { "Bad regex: ${it.message}" }
                    else -> null
                }
                if (error != null) Toasters.get().toast(error)
                else {
                    // An existing rule is copied, so its id and other fields are kept; a new rule
                    // starts from the default constructor. The scope is trimmed and a blank one is
                    // stored as null, so "  " becomes null and the rule applies to every source.
                    onSave((rule ?: SourceFilterRule()).copy(name = name, pattern = pattern, isRegex = isRegex, scope = ruleScope.trim().ifEmpty { null }))
                    // Reached only after a save. On an error a toast is shown and the dialog stays
                    // open with what was typed.
                    onDismiss()
                }
            })
        }
        Column(Modifier.padding(start = space, end = space, bottom = space)) {
            AppUnderlineTextField(name, { name = it }, Modifier.fillMaxWidth(), label = stringResource(Res.string.name), singleLine = true)
            AppUnderlineTextField(pattern, { pattern = it }, Modifier.fillMaxWidth(), label = stringResource(Res.string.source_filter_rule_pattern))
            // The whole row toggles isRegex, so tapping the label works as well as tapping the
            // box.
            Row(Modifier.clickable { isRegex = !isRegex }.padding(vertical = space), verticalAlignment = Alignment.CenterVertically) {
                AppCheckbox(isRegex, null)
                Text(stringResource(Res.string.use_regex), color = AppTheme.colors.primaryText)
            }
            // Stored as typed here. Trimming and turning a blank value into null happen only on
            // save.
            AppUnderlineTextField(ruleScope, { ruleScope = it }, Modifier.fillMaxWidth(), label = stringResource(Res.string.source_filter_rule_scope), singleLine = true)
        }
    }
}
