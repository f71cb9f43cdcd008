/*
 * Shows a dictionary lookup panel for one word: on first composition it asks the shared view model
 * for the dictionary rules, queries the first rule, and shows one tab per rule above the
 * HTML-formatted result. Tapping a tab selects that rule and runs a new query through the same
 * local helper. The rule list, selected tab, loading flag and result text are remembered Compose
 * state, so the view model's callbacks update the UI by writing to these states. The loading
 * spinner is drawn over the previous result rather than replacing it.
 */
package io.legado.app.ui.dict

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Tab
import androidx.compose.material.TabRow
import androidx.compose.material.TabRowDefaults
import androidx.compose.material.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.legado.app.data.entities.DictRule
import io.legado.app.ui.compose.SelectableText
import io.legado.app.ui.compose.component.AppScrollTabRow
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.compose.theme.AppTheme.DesignTokens
import io.legado.app.ui.compose.toHtmlAnnotatedString

/**
 * Dictionary dialog content
 * Tabs for dict sources + HTML result display
 */
@Composable
fun DictDialogContent(
    word: String,
    viewModel: DictViewModelShared,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    // Starts empty, so no tabs are drawn until the initData callback supplies the rules.
    var dictRules by remember { mutableStateOf<List<DictRule>>(emptyList()) }
    var selectedIndex by remember { mutableStateOf(0) }
    var isSearching by remember { mutableStateOf(false) }
    var htmlText by remember { mutableStateOf("") }

    // Indices outside the rule list are ignored through getOrNull. The loading flag is set before
    // the view model call, and the callback clears it when it stores the result. This helper does
    // not change selectedIndex, so callers must set it themselves.
    fun query(index: Int) {
        val rule = dictRules.getOrNull(index) ?: return
        isSearching = true
        viewModel.dict(rule, word) { result ->
            isSearching = false
            htmlText = result
        }
    }

    // Keyed on the word and view model, so the rules load when this content enters composition
    // or either of them changes, and other recompositions do not repeat the load.
    LaunchedEffect(word, viewModel) {
        viewModel.initData { rules ->
            selectedIndex = 0
            dictRules = rules
            // Querying index 0 matches selectedIndex, which is reset to 0 above, so the first tab and
            // the shown result agree. With no rules, no query runs, so the text stays empty and
            // the spinner never shows.
            if (rules.isNotEmpty()) query(0)
        }
    }

    Column(modifier = modifier.fillMaxWidth()) {
        if (dictRules.isNotEmpty()) {
            // Fixed tabs for a few sources, scrollable tabs otherwise
            if (dictRules.size <= 4) {
                // The indicator reads tabPositions[selectedIndex]. The index is only ever set from
                // a tab index of the current rule list.
                TabRow(
                    selectedTabIndex = selectedIndex,
                    backgroundColor = colors.bottomBackground,
                    indicator = { tabPositions ->
                        TabRowDefaults.Indicator(
                            modifier = Modifier.tabIndicatorOffset(tabPositions[selectedIndex]),
                            color = colors.accent,
                        )
                    },
                ) {
                    // Each tab's click handler sets the selection and then queries. For example,
                    // tapping the third tab sets selectedIndex to 2 and calls query(2).
                    dictRules.forEachIndexed { index, rule ->
                        Tab(
                            selected = index == selectedIndex,
                            onClick = { selectedIndex = index; query(index) },
                            text = { Text(rule.name) },
                            selectedContentColor = colors.accent,
                            unselectedContentColor = colors.primaryText,
                        )
                    }
                }
            } else {
                // With more than four rules, the row gets a tab count and builds each tab from its
                // index. For example, six rules give indices 0 to 5.
                AppScrollTabRow(
                    tabCount = dictRules.size,
                    selectedTabIndex = selectedIndex,
                    indicatorColor = colors.accent,
                    modifier = Modifier.fillMaxWidth().background(colors.bottomBackground),
                ) { index ->
                    val rule = dictRules[index]
                    Tab(
                        selected = index == selectedIndex,
                        onClick = { selectedIndex = index; query(index) },
                        text = { Text(rule.name) },
                        selectedContentColor = colors.accent,
                        unselectedContentColor = colors.primaryText,
                    )
                }
            }
        }

        Box(modifier = Modifier.fillMaxWidth()) {
            // The HTML string is converted again on each recomposition, and it is empty until the
            // first result arrives.
            SelectableText(
                text = htmlText.toHtmlAnnotatedString(),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = DesignTokens.spacingDefault,
                        top = DesignTokens.spacingLg,
                        end = DesignTokens.spacingDefault,
                        bottom = DesignTokens.spacingDefault,
                    ),
                color = colors.secondaryText,
            )

            // The spinner is declared after the text inside the Box, so it is drawn on top of it
            // at the top center.
            if (isSearching) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = DesignTokens.spacingDefault)
                        .size(60.dp),
                    color = colors.accent,
                )
            }
        }
    }
}
