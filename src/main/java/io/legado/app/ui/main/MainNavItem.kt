/*
 * One item of the main navigation (bottom bar or rail): the tab's icon, filled when selected, and
 * its label when [showNavLabel] says so.
 */
package io.legado.app.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoStories
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.AutoStories
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Person
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.legado.app.ui.compose.theme.AppTheme
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.bookshelf
import legado.ui.generated.resources.discovery
import legado.ui.generated.resources.home
import legado.ui.generated.resources.my
import org.jetbrains.compose.resources.stringResource

/**
 * Builds the bar colours from the current theme on each composition, with nothing remembered
 * despite the name.
 */
@Composable
fun rememberMainNavColors(): MainNavColors {
    val c = AppTheme.colors
    return MainNavColors(bar = c.bottomBackground, item = c.secondaryText, accent = c.accent)
}

/** [labelMode] 0 shows every label, 1 only the selected one, 2 none; more than 4 tabs show only the selected. */
fun showNavLabel(labelMode: Int, selected: Boolean, count: Int): Boolean = when (labelMode) {
    // With mode 0 and 5 tabs, an unselected tab gets no label and the selected tab does, while
    // with 4 tabs or fewer every tab gets one.
    0 -> count <= 4 || selected
    1 -> selected
    else -> false
}

@Composable
fun MainNavItem(
    tag: String,
    selected: Boolean,
    showLabel: Boolean,
    iconSize: Int,
    colors: MainNavColors,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each known tag picks a filled icon when selected and an outlined one when not. Any other
    // tag, including an empty one, is drawn as the bookshelf tab.
    val (icon, label) = when (tag) {
        "home" -> (if (selected) Icons.Filled.Home else Icons.Outlined.Home) to Res.string.home
        "discovery" -> (if (selected) Icons.Filled.Explore else Icons.Outlined.Explore) to Res.string.discovery
        "my" -> (if (selected) Icons.Filled.Person else Icons.Outlined.Person) to Res.string.my
        else -> (if (selected) Icons.Filled.AutoStories else Icons.Outlined.AutoStories) to Res.string.bookshelf
    }
    // The same colour is used for the icon and the label, so both switch to the accent together.
    val tint = if (selected) colors.accent else colors.item
    Column(
        modifier.clickable(onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The label text also serves as the icon's content description, so it is read out even
        // when the label is hidden.
        Icon(icon, stringResource(label), Modifier.size(iconSize.dp), tint = tint)
        if (showLabel) Text(stringResource(label), color = tint, fontSize = 12.sp, maxLines = 1)
    }
}
