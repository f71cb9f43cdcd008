/*
 * The "my" page: the web service switch with its address, day/night, and one entry per settings or
 * rules screen; every entry only reports its tap.
 */
package io.legado.app.ui.main.my

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmarks
import androidx.compose.material.icons.filled.Brightness4
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material.icons.filled.FilterAlt
import androidx.compose.material.icons.filled.FindReplace
import androidx.compose.material.icons.filled.FormatListNumbered
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LibraryBooks
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.RssFeed
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.legado.app.ui.compose.component.AppSwitch
import io.legado.app.ui.compose.theme.AppTheme
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.about
import legado.ui.generated.resources.backup_restore
import legado.ui.generated.resources.book_source_manage
import legado.ui.generated.resources.bookmark
import legado.ui.generated.resources.day_night
import legado.ui.generated.resources.dict_rule
import legado.ui.generated.resources.other_setting
import legado.ui.generated.resources.read_record
import legado.ui.generated.resources.replace_rule_title
import legado.ui.generated.resources.rule_subscription
import legado.ui.generated.resources.source_filter_rule
import legado.ui.generated.resources.source_toolbox
import legado.ui.generated.resources.theme_setting
import legado.ui.generated.resources.txt_toc_rule
import legado.ui.generated.resources.web_service
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Lays out the "my" page as one scrolling column of identical rows, each built by Entry from an
 * icon, a title resource, an optional summary and a click callback. All state comes from the
 * caller. The web service flag and address are parameters, and each row only forwards its tap to
 * the matching lambda, so navigation and toggling stay with the caller. The web service row is the
 * only one with a summary and a trailing control.
 */
@Composable
fun MyConfigScreen(
    isWebServiceEnabled: Boolean,
    webServiceAddress: String,
    onDayNightTheme: () -> Unit,
    onWebServiceToggle: (Boolean) -> Unit,
    onWebServiceAddressClick: () -> Unit,
    onThemeConfig: () -> Unit,
    onBackupConfig: () -> Unit,
    onOtherConfig: () -> Unit,
    onBookSourceManage: () -> Unit,
    onReplaceRule: () -> Unit,
    onSourceFilterRule: () -> Unit,
    onTxtTocRule: () -> Unit,
    onDictRule: () -> Unit,
    onRuleSub: () -> Unit,
    onBookmark: () -> Unit,
    onReadRecord: () -> Unit,
    onSourceToolbox: () -> Unit,
    onAbout: () -> Unit,
) {
    // The page scrolls because the fixed rows can exceed the screen height.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // The row tap opens the address, while the trailing switch reports the new flag on its own
        // through onWebServiceToggle.
        Entry(Icons.Filled.Wifi, Res.string.web_service, webServiceAddress, onWebServiceAddressClick) {
            // The switch only shows isWebServiceEnabled; it changes only when the caller passes a
            // new value.
            AppSwitch(isWebServiceEnabled, onWebServiceToggle)
        }
        // From here every row passes a null summary and no trailing content, so it is just an
        // icon, a title and a tap.
        Entry(Icons.Filled.Brightness4, Res.string.day_night, null, onDayNightTheme)
        Entry(Icons.Filled.LibraryBooks, Res.string.book_source_manage, null, onBookSourceManage)
        Entry(Icons.Filled.RssFeed, Res.string.rule_subscription, null, onRuleSub)
        Entry(Icons.Filled.FindReplace, Res.string.replace_rule_title, null, onReplaceRule)
        Entry(Icons.Filled.FilterAlt, Res.string.source_filter_rule, null, onSourceFilterRule)
        Entry(Icons.Filled.FormatListNumbered, Res.string.txt_toc_rule, null, onTxtTocRule)
        Entry(Icons.Filled.Translate, Res.string.dict_rule, null, onDictRule)
        Entry(Icons.Filled.Build, Res.string.source_toolbox, null, onSourceToolbox)
        Entry(Icons.Filled.Palette, Res.string.theme_setting, null, onThemeConfig)
        Entry(Icons.Filled.CloudSync, Res.string.backup_restore, null, onBackupConfig)
        Entry(Icons.Filled.Settings, Res.string.other_setting, null, onOtherConfig)
        Entry(Icons.Filled.Bookmarks, Res.string.bookmark, null, onBookmark)
        Entry(Icons.Filled.History, Res.string.read_record, null, onReadRecord)
        // Rows are drawn in call order, so moving a call here moves the row on the page.
        Entry(Icons.Filled.Info, Res.string.about, null, onAbout)
    }
}

/**
 * Draws one row: the tinted icon, the title with an optional summary below it, and a trailing slot
 * pushed to the end.
 */
@Composable
private fun Entry(icon: ImageVector, title: StringResource, summary: String?, onClick: () -> Unit, trailing: @Composable () -> Unit = {}) {
    val c = AppTheme.colors
    // The whole row, padding included, is the click target, with a minimum height of 56dp even
    // when there is no summary.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).clickable(onClick = onClick).padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the title beside it already names the row.
        Icon(icon, null, tint = c.accent)
        // Weight 1 takes the free width, so the trailing content sits at the right edge.
        Column(Modifier.weight(1f).padding(start = 16.dp)) {
            Text(stringResource(title), color = c.primaryText, fontSize = 16.sp)
            // With a null summary the title is the only text and the row keeps its minimum height.
            summary?.let { Text(it, color = c.secondaryText, fontSize = 13.sp) }
        }
        // The default trailing content is empty, so most rows end after the text.
        trailing()
    }
}
