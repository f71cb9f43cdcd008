/*
 * Shows the personal configuration page as a title bar above MyConfigScreen, with most entries
 * pushing a route on the navigator and the web service controls calling the platform capability
 * providers. The web service address flow drives both the enabled switch and the shown text, so an
 * empty address counts as the service being off. Tapping the address sets a local flag that opens
 * a two-item selector dialog, which copies or opens the address.
 */
package io.legado.app.ui.route

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import io.legado.app.ui.compose.component.AppSelectorDialog
import io.legado.app.ui.compose.component.AppTitleBar
import io.legado.app.ui.main.my.MyConfigScreen
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.AppRoute
import io.legado.app.ui.root.PlatformCapabilityProviders
import io.legado.app.ui.root.RouteEntry
import io.legado.app.ui.root.ScreenModelStore
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.copy_url
import legado.ui.generated.resources.my
import legado.ui.generated.resources.open_in_browser
import legado.ui.generated.resources.web_service_desc
import org.jetbrains.compose.resources.stringResource

@Composable
fun MyConfigRoute(entry: RouteEntry, navigator: AppNavigator, screenModelStore: ScreenModelStore) {
    val caps = PlatformCapabilityProviders.get()
    val webServiceDesc = stringResource(Res.string.web_service_desc)
    // collectAsState recomposes this route each time the flow emits, so the switch and the shown
    // address follow the platform's current value.
    val webServiceAddress by caps.webServiceAddress.collectAsState()
    // remember keeps the flag across recompositions. It starts false, so the dialog stays hidden
    // until the address is tapped.
    var showWebServiceMenu by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        AppTitleBar(title = stringResource(Res.string.my), onBack = if (entry.route is AppRoute.MyConfig) ({ navigator.pop() }) else null)
        // The empty string is the off state. For example, "" gives isWebServiceEnabled false and
        // shows the description string instead, while a non-empty address gives true and is shown
        // as it is.
        MyConfigScreen(
            isWebServiceEnabled = webServiceAddress.isNotEmpty(),
            webServiceAddress = webServiceAddress.ifEmpty { webServiceDesc },
            onDayNightTheme = { PlatformCapabilityProviders.get().applyDayNight() },
            onWebServiceToggle = { checked -> caps.setWebService(checked) },
            onWebServiceAddressClick = { showWebServiceMenu = true },
            onThemeConfig = { navigator.push(AppRoute.ThemeConfig) },
            onBackupConfig = { navigator.push(AppRoute.BackupConfig) },
            onOtherConfig = { navigator.push(AppRoute.OtherConfig) },
            onBookSourceManage = { navigator.push(AppRoute.BookSourceManage) },
            onReplaceRule = { navigator.push(AppRoute.ReplaceRule) },
            onSourceFilterRule = { navigator.push(AppRoute.SourceFilterRule) },
            onTxtTocRule = { navigator.push(AppRoute.TxtTocRule) },
            onDictRule = { navigator.push(AppRoute.DictRule) },
            onRuleSub = { navigator.push(AppRoute.RuleSub) },
            onBookmark = { navigator.push(AppRoute.Bookmark()) },
            onReadRecord = { navigator.push(AppRoute.ReadRecord) },
            onSourceToolbox = { navigator.push(AppRoute.SourceToolbox) },
            onAbout = { navigator.push(AppRoute.About) }
        )
    }

    if (showWebServiceMenu) {
        // The address becomes null when it is empty, so choosing either item while the service is
        // off does nothing.
        val url = webServiceAddress.takeIf { it.isNotEmpty() }
        val items = listOf(
            stringResource(Res.string.copy_url),
            stringResource(Res.string.open_in_browser)
        )
        AppSelectorDialog(
            items = items,
            onDismissRequest = { showWebServiceMenu = false },
            onSelected = { index ->
                when (index) {
                    // Indexes follow the order of items above: 0 copies the address and 1 opens it
                    // in a browser. Reordering that list means changing these branches with it.
                    0 -> url?.let { PlatformCapabilityProviders.get().copyToClipboard(it) }
                    1 -> url?.let { PlatformCapabilityProviders.get().openExternalUrl(it) }
                }
            }
        )
    }
}
