/*
 * Shows an overlay dialog that asks the user before an external link or app is opened on behalf of
 * a source. The dialog's data comes from a payload looked up through the overlay's payload key.
 * The main composable resolves that payload once, closes the overlay if none is found, then draws
 * a title bar with an overflow menu, a prompt, and cancel and confirm buttons. Confirming passes
 * the URL and MIME type to the platform provider. The menu can disable the source at once or open
 * a second alert before deleting it, with both changes launched on the IO dispatcher.
 */
package io.legado.app.ui.association

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.IconButton
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import io.legado.app.help.IntentData
import io.legado.app.help.source.SourceHelp
import io.legado.app.ui.compose.component.AlertButton
import io.legado.app.ui.compose.component.AppAlertDialog
import io.legado.app.ui.compose.component.AppDialog
import io.legado.app.ui.compose.component.AppDialogSizes
import io.legado.app.ui.compose.component.appDialogSize
import io.legado.app.ui.compose.component.AppDropdownMenu
import io.legado.app.ui.compose.component.AppTextButton
import io.legado.app.ui.compose.component.DialogTitleBar
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.AppNavigatorProviders
import io.legado.app.ui.root.AppOverlay
import io.legado.app.ui.root.LaunchRequest
import io.legado.app.ui.root.LaunchRequestBus
import io.legado.app.ui.root.PlatformCapabilityProviders
import kotlinx.coroutines.launch
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.cancel
import legado.ui.generated.resources.draw
import legado.ui.generated.resources.no
import legado.ui.generated.resources.ok
import legado.ui.generated.resources.sure_del
import legado.ui.generated.resources.yes
import org.jetbrains.compose.resources.stringResource

/**
 * 跳转链接确认弹窗，标题栏菜单内可禁用或删除书源。
 */
@Composable
fun OpenUrlConfirmOverlayContent(
    overlay: AppOverlay.Dialog,
    navigator: AppNavigator
) {
    // Keying remember on overlay.payload makes IntentData.get run only when that key changes, not
    // on every recomposition. The cast to a nullable type gives null when nothing is stored, which
    // leads to the early dismissal below.
    val payload = remember(overlay.payload) {
        IntentData.get(overlay.payload) as OpenUrlConfirmPayload?
    }
    if (payload == null) {
        // Dismissal is done in an effect, not during composition itself, and keying on Unit makes
        // it fire once for this missing payload. Nothing else is drawn.
        LaunchedEffect(Unit) { navigator.dismissOverlay(overlay.key) }
        return
    }
    // The disable and delete coroutines are launched from this scope, which belongs to this
    // composable's place in composition.
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // Keying on overlay.key means that when another overlay key takes this slot, the delete alert
    // starts hidden again.
    var pendingDelete by remember(overlay.key) { mutableStateOf(false) }
    val onDismiss: () -> Unit = { navigator.dismissOverlay(overlay.key) }

    AppDialog(onDismiss, AppDialogSizes.properties()) {
        Surface(
            modifier = Modifier.appDialogSize(),
            shape = AppTheme.DesignTokens.shapeDefault,
            color = AppTheme.colors.fillet
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                DialogTitleBar(
                    title = "跳转确认",
                    subTitle = payload.sourceTag,
                    trailing = {
                        OverflowMenu(
                            onDisableSource = {
                                payload.sourceKey?.let { key ->
                                    scope.launch(io.legado.app.help.coroutine.ioDispatcher) {
                                        SourceHelp.enableSource(key, payload.sourceType, false)
                                    }
                                }
                                onDismiss()
                            },
                            onDeleteSource = { pendingDelete = true }
                        )
                    }
                )
                // The prompt is the raw sourceTag joined to a fixed sentence, so a null or empty
                // tag shows up as it is.
                Text(
                    text = payload.sourceTag + " 正在请求跳转链接/应用，是否跳转？",
                    modifier = Modifier.padding(AppTheme.DesignTokens.spacingLg),
                    color = AppTheme.colors.primaryText
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = AppTheme.DesignTokens.spacingDefault),
                    horizontalArrangement = Arrangement.End
                ) {
                    AppTextButton(
                        text = stringResource(Res.string.cancel),
                        color = AppTheme.colors.secondaryText,
                        onClick = onDismiss
                    )
                    // Confirming opens the URL first, with the payload's MIME type passed along,
                    // and only then dismisses the overlay. The program's own links go to its
                    // imports, the way a link given at start does.
                    AppTextButton(
                        text = stringResource(Res.string.ok),
                        onClick = {
                            if (payload.url.startsWith("legado:", ignoreCase = true)) {
                                LaunchRequestBus.send(LaunchRequest(payload.url))
                            } else PlatformCapabilityProviders.get().openExternalUrl(
                                payload.url,
                                payload.mimeType
                            )
                            onDismiss()
                        }
                    )
                }
            }
        }
    }

    // The delete alert is composed next to the main dialog, not inside it, and appears only while
    // pendingDelete is true. Dismissing the alert only clears that flag, which leaves the jump
    // dialog open.
    if (pendingDelete) {
        AppAlertDialog(
            onDismiss = { pendingDelete = false },
            title = stringResource(Res.string.draw),
            text = stringResource(Res.string.sure_del) + "\n${payload.sourceTag}",
            confirmButton = AlertButton(
                text = stringResource(Res.string.yes),
                onClick = {
                    payload.sourceKey?.let { key ->
                        scope.launch(io.legado.app.help.coroutine.ioDispatcher) {
                            SourceHelp.deleteSource(key, payload.sourceType)
                        }
                    }
                    onDismiss()
                }
            ),
            dismissButton = AlertButton(text = stringResource(Res.string.no), onClick = {})
        )
    }
}

/**
 * Draws a three-dot button that opens a dropdown with disable and delete items. Each item
 * collapses the menu before calling its callback, so the menu state is reset even when the
 * callback ends up removing the overlay.
 */
@Composable
private fun RowScope.OverflowMenu(
    onDisableSource: () -> Unit,
    onDeleteSource: () -> Unit
) {
    // The expanded state is local to this menu, so the dialog cannot see or reset it. It lasts
    // only while the menu stays composed.
    var expanded by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { expanded = true }) {
            ComposableSingletonsOpenUrlConfirmDialogKt.moreIcon()
        }
        AppDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            DropdownMenuItem(onClick = {
                expanded = false
                onDisableSource()
            }, content = ComposableSingletonsOpenUrlConfirmDialogKt.disableSourceText)
            DropdownMenuItem(onClick = {
                expanded = false
                onDeleteSource()
            }, content = ComposableSingletonsOpenUrlConfirmDialogKt.deleteSourceText)
        }
    }
}

/** A source's request to open [url] (with [mimeType]) outside the program; [sourceType] as SourceHelp takes it. */
class OpenUrlConfirmPayload(
    val url: String,
    val mimeType: String?,
    val sourceTag: String,
    val sourceKey: String?,
    val sourceType: Int,
)

/** Asks the user (overlay "openUrlConfirm") before the link of [payload] opens. */
fun showOpenUrlConfirm(payload: OpenUrlConfirmPayload) {
    AppNavigatorProviders.getOrNull()?.showOverlay(AppOverlay.Dialog("openUrlConfirm", IntentData.put(payload)))
}
