/*
 * Rows of the settings pages: a titled row with a summary, a switch row and a section title.
 */
package io.legado.app.ui.config

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import io.legado.app.ui.compose.component.AppSwitch
import io.legado.app.ui.compose.component.listItemFocus
import io.legado.app.ui.compose.theme.AppTheme

/**
 * Every settings page in this package wraps its rows in this column, which fills the available
 * space and scrolls vertically, so a page with more rows than the screen can hold still scrolls.
 */
@Composable
fun ConfigColumn(content: @Composable ColumnScope.() -> Unit) =
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), content = content)

/**
 * Draws a row with the title and an optional summary on the left and the trailing slot on the
 * right, at least viewHeightMax tall. The row can be clicked only when onClick is non-null.
 */
@Composable
fun ConfigItem(
    title: String,
    summary: String? = null,
    onClick: (() -> Unit)? = null,
    trailing: @Composable () -> Unit = {},
) {
    val c = AppTheme.colors
    // clickable is added only when onClick is given. It comes before padding in the chain, so the
    // whole padded row takes the touch, not just the text.
    Row(
        Modifier.fillMaxWidth().heightIn(min = AppTheme.DesignTokens.viewHeightMax).listItemFocus()
            .let { m -> onClick?.let { m.clickable(onClick = it) } ?: m }
            .padding(horizontal = AppTheme.DesignTokens.spacingLg, vertical = AppTheme.DesignTokens.spacingDefault),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column whatever width the trailing content leaves, so a long
        // title wraps instead of pushing the trailing content off the row.
        Column(Modifier.weight(1f)) {
            Text(title, color = c.primaryText, fontSize = 16.sp)
            // A null or empty summary draws no second line, so the row shows just the title.
            if (!summary.isNullOrEmpty()) Text(summary, color = c.secondaryText, fontSize = 13.sp)
        }
        trailing()
    }
}

/**
 * Clicking the row calls onChange with the opposite of checked, and the switch reports its own new
 * value. The caller owns the state: nothing changes on screen until the caller passes a new
 * checked value back in.
 */
@Composable
fun ConfigSwitch(title: String, summary: String? = null, checked: Boolean, onChange: (Boolean) -> Unit) =
    ConfigItem(title, summary, { onChange(!checked) }) { AppSwitch(checked, onChange) }

/**
 * Accent-coloured section heading, padded only at the start and top so it sits close to the rows
 * below it.
 */
@Composable
fun ConfigCategory(title: String) = Text(
    title,
    Modifier.padding(start = AppTheme.DesignTokens.spacingLg, top = AppTheme.DesignTokens.spacingLg),
    color = AppTheme.colors.accent,
    fontSize = 14.sp,
)
