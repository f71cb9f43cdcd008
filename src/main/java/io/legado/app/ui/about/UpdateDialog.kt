/*
 * Shows an update-notice dialog as an app overlay, built from an UpdateCheckInfo looked up through
 * the overlay's payload key. When no info is found, the overlay shows a toast and closes itself
 * without drawing anything. Otherwise a title bar shows the version name and offers a download
 * button and a browser button, each only when its data is present. The release notes are rendered
 * as selectable Markdown below the title bar. Every close path dismisses the overlay by its key
 * through the navigator.
 */
package io.legado.app.ui.about

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import io.legado.app.help.IntentData
import io.legado.app.help.toast.Toasters
import io.legado.app.help.update.UpdateCheckInfo
import io.legado.app.model.Download
import io.legado.app.ui.compose.MarkdownContentSelectable
import io.legado.app.ui.compose.component.AppDialog
import io.legado.app.ui.compose.component.AppDialogSizes
import io.legado.app.ui.compose.component.AppTextButton
import io.legado.app.ui.compose.component.DialogTitleBar
import io.legado.app.ui.compose.component.appDialogSize
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.AppOverlay
import io.legado.app.ui.root.PlatformServiceProviders
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.action_download
import legado.ui.generated.resources.download_start
import legado.ui.generated.resources.open_in_browser
import org.jetbrains.compose.resources.stringResource

@Composable
fun UpdateDialogOverlayContent(
    overlay: AppOverlay.Dialog,
    navigator: AppNavigator,
) {
    // Keyed on the payload, so the lookup runs once per payload and not on every recomposition;
    // the nullable cast yields null only when no entry is stored.
    val updateInfo = remember(overlay.payload) {
        IntentData.get(overlay.payload) as UpdateCheckInfo?
    }
    // No update data: report it and close the overlay
    if (updateInfo == null) {
        // Keyed on Unit, so the toast and dismissal run once as a side effect rather than on every
        // recomposition; the early return means no dialog is composed.
        LaunchedEffect(Unit) {
            Toasters.get().toast("没有数据")
            navigator.dismissOverlay(overlay.key)
        }
        return
    }
    // Remembered so the same lambda instance is reused while the navigator and overlay stay
    // unchanged.
    val onDismiss = remember(navigator, overlay) {
        { navigator.dismissOverlay(overlay.key) }
    }
    AppDialog(
        onDismissRequest = onDismiss,
        properties = AppDialogSizes.properties(),
    ) {
        Surface(
            modifier = Modifier.appDialogSize(),
            shape = AppTheme.DesignTokens.shapeDefault,
            color = AppTheme.colors.fillet,
        ) {
            Column(modifier = Modifier.fillMaxWidth()) {
                DialogTitleBar(
                    title = updateInfo.versionName,
                    onClose = { navigator.dismissOverlay(overlay.key) },
                ) {
                    if (updateInfo.hasAsset) {
                        // Resolved here because stringResource is composable and cannot be called
                        // inside the click lambda.
                        val downloadToastText = stringResource(Res.string.download_start)
                        val downloadLabel = stringResource(Res.string.action_download)
                        // Keyed on the toast text too, so a changed string rebuilds the lambda
                        // instead of keeping the old text.
                        val onDownload = remember(updateInfo, downloadToastText) {
                            {
                                Download.start(
                                    updateInfo.downloadUrl,
                                    updateInfo.fileName,
                                )
                                // The toast is shown right after the start call returns.
                                Toasters.get().toast(downloadToastText)
                            }
                        }
                        AppTextButton(
                            text = downloadLabel,
                            onClick = onDownload,
                        )
                    }
                    // isNotBlank hides the button for an empty or whitespace-only URL.
                    if (updateInfo.landingUrl.isNotBlank()) {
                        val browserLabel = stringResource(Res.string.open_in_browser)
                        val onOpenBrowser = remember(updateInfo) {
                            { PlatformServiceProviders.get().browser.openUrl(updateInfo.landingUrl) }
                        }
                        AppTextButton(
                            text = browserLabel,
                            onClick = onOpenBrowser,
                        )
                    }
                }
                // Using weight with fill false lets the notes take at most the height left under
                // the title bar, without stretching the dialog when the notes are short.
                MarkdownContentSelectable(
                    content = updateInfo.releaseNote,
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f, fill = false)
                        .padding(
                            start = AppTheme.DesignTokens.spacingDefault,
                            end = AppTheme.DesignTokens.spacingDefault,
                            bottom = AppTheme.DesignTokens.spacingDefault,
                        ),
                )
            }
        }
    }
}
