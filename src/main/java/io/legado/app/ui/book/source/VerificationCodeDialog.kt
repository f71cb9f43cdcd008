/*
 * Shows a captcha dialog for a source. It loads the captcha image from url in the background,
 * shows a spinner, then the image or an error text, and collects the code the user types. The
 * image load runs in produceState, so its result flows into imageState and drives the when branch
 * below. The typed text lives in local state and is handed to onConfirm only when OK is pressed. A
 * more menu lets the user ignore verification for this source or delete it, and delete goes
 * through a second confirm dialog driven by showDeleteConfirm. Both source calls run in the
 * composition's coroutine scope.
 */
package io.legado.app.ui.book.source

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.legado.app.data.entities.BaseSource
import io.legado.app.data.entities.BookSource
import io.legado.app.help.image.ImageBitmapLoader
import io.legado.app.ui.compose.component.AlertButton
import io.legado.app.ui.compose.component.AppAlertDialog
import io.legado.app.ui.compose.component.AppDropdownMenu
import io.legado.app.ui.compose.component.AppUnderlineTextField
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.root.AppNavigatorProviders
import io.legado.app.ui.root.AppOverlay
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.cancel
import legado.ui.generated.resources.captcha_load_failed_hint
import legado.ui.generated.resources.delete
import legado.ui.generated.resources.draw
import legado.ui.generated.resources.ic_more_vert
import legado.ui.generated.resources.ignore_website_usage
import legado.ui.generated.resources.loading
import legado.ui.generated.resources.more_menu
import legado.ui.generated.resources.no
import legado.ui.generated.resources.ok
import legado.ui.generated.resources.sure_del
import legado.ui.generated.resources.verification_code
import legado.ui.generated.resources.yes
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * The caller controls when this dialog is visible, since it has no open flag of its own. Cancel,
 * ignore and delete all end by calling onDismiss, while OK only calls onConfirm with the current
 * text, which may be empty.
 */
@Composable
fun VerificationCodeDialog(
    url: String,
    source: BaseSource,
    onConfirm: (code: String) -> Unit,
    onDismiss: () -> Unit
) {
    val colors = AppTheme.colors
    // Tied to this composition, so the suspend calls on source can be started from plain click
    // handlers.
    val scope = rememberCoroutineScope()
    // Holds the typed code across recompositions. It starts empty and is not trimmed or checked
    // before it is passed to onConfirm.
    var code by remember { mutableStateOf("") }
    // Drives the second, delete-confirmation dialog that is drawn after the main one.
    var showDeleteConfirm by remember { mutableStateOf(false) }

    // 加载验证码图片
    val imageState by produceState<CaptchaImageState>(CaptchaImageState.Loading, url) {
        // The load restarts whenever url changes, but source is not a key, so a new source with
        // the same url keeps the old result. A thrown error and a null bitmap both end in Error,
        // so the UI only has to handle three states.
        value = try {
            val loader = ImageBitmapLoader()
            // Any source that is not a BookSource is passed as null, and useCache = false is
            // passed explicitly for this captcha image.
            val bitmap = loader.loadBitmap(url, null, source as? BookSource, true, useCache = false)
            if (bitmap != null) CaptchaImageState.Success(bitmap) else CaptchaImageState.Error
        } catch (e: Throwable) {
            CaptchaImageState.Error
        }
    }

    // title is null because the header is drawn by hand in the Row below, which places the source
    // tag and the more menu next to the title.
    AppAlertDialog(
        onDismiss = onDismiss,
        title = null,
        confirmButton = AlertButton(
            text = stringResource(Res.string.ok),
            onClick = { onConfirm(code) }
        ),
        dismissButton = AlertButton(
            text = stringResource(Res.string.cancel),
            onClick = onDismiss
        ),
        content = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = AppTheme.DesignTokens.spacingDefault)
            ) {
                // 标题栏
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            horizontal = AppTheme.DesignTokens.spacingMd,
                            vertical = AppTheme.DesignTokens.spacingXs
                        ),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) lets the title column take all the width left after the menu
                    // button, which pushes the button to the right edge.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = stringResource(Res.string.verification_code),
                            color = colors.primaryText,
                            fontSize = 18.sp
                        )
                        // Shows which source asked for verification, under the dialog title.
                        Text(
                            text = source.tag,
                            color = colors.secondaryText,
                            fontSize = 13.sp
                        )
                    }
                    // 更多菜单
                    var showMenu by remember { mutableStateOf(false) }
                    Box {
                        IconButton(onClick = { showMenu = true }) {
                            Icon(
                                painter = painterResource(Res.drawable.ic_more_vert),
                                contentDescription = stringResource(Res.string.more_menu),
                                tint = colors.primaryText
                            )
                        }
                        AppDropdownMenu(
                            expanded = showMenu,
                            onDismissRequest = { showMenu = false }
                        ) {
                            // Closes the menu and starts dismissVerificationCode without waiting
                            // for it, then closes the dialog at once. onConfirm is not called on
                            // this path.
                            DropdownMenuItem(
                                onClick = {
                                    showMenu = false
                                    scope.launch { source.dismissVerificationCode() }
                                    onDismiss()
                                }
                            ) {
                                Text(text = stringResource(Res.string.ignore_website_usage))
                            }
                            // Does not delete anything yet. It only raises the confirmation dialog
                            // and leaves the captcha dialog open underneath.
                            DropdownMenuItem(
                                onClick = {
                                    showMenu = false
                                    showDeleteConfirm = true
                                }
                            ) {
                                Text(text = stringResource(Res.string.delete))
                            }
                        }
                    }
                }

                // 验证码图片区域
                when (val state = imageState) {
                    is CaptchaImageState.Loading -> {
                        // Both children are centered in the Box. The text's 56.dp top padding
                        // makes its total height 56.dp larger, so its visible part sits 28.dp
                        // below the center, under the spinner instead of on top of it.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 100.dp, max = 200.dp)
                                .padding(vertical = AppTheme.DesignTokens.spacingDefault),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator()
                            Text(
                                text = stringResource(Res.string.loading),
                                modifier = Modifier.padding(top = 56.dp),
                                color = colors.secondaryText,
                                fontSize = 13.sp
                            )
                        }
                    }
                    is CaptchaImageState.Success -> {
                        // The height is held between 100.dp and 200.dp, so a very small or very
                        // tall captcha still fits the dialog. Clicking the image opens the same
                        // url in a photo overlay.
                        Image(
                            bitmap = state.bitmap,
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 100.dp, max = 200.dp)
                                .padding(vertical = AppTheme.DesignTokens.spacingDefault)
                                .clickable {
                                    // The overlay title is the source's bookSourceUrl, or null for
                                    // a source that is not a BookSource.
                                    AppNavigatorProviders.get().showOverlay(
                                        AppOverlay.Dialog(
                                            kind = "photo",
                                            payload = url,
                                            title = (source as? BookSource)?.bookSourceUrl
                                        )
                                    )
                                }
                        )
                    }
                    is CaptchaImageState.Error -> {
                        // The failed url is appended on its own line, so the user can see which
                        // address could not be loaded.
                        Text(
                            text = stringResource(Res.string.captcha_load_failed_hint) + "\n" + url,
                            modifier = Modifier
                                .padding(vertical = AppTheme.DesignTokens.spacingDefault),
                            color = colors.secondaryText,
                            fontSize = 13.sp
                        )
                    }
                }

                // 验证码输入框
                AppUnderlineTextField(
                    value = code,
                    onValueChange = { code = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = stringResource(Res.string.verification_code),
                    singleLine = true
                )
            }
        }
    )

    // 删除确认弹窗
    if (showDeleteConfirm) {
        // Drawn after the main dialog so it appears over it. Yes closes this dialog, starts
        // source.delete() without awaiting it and then closes the captcha dialog too, while No
        // only closes this one.
        AppAlertDialog(
            onDismiss = { showDeleteConfirm = false },
            title = stringResource(Res.string.draw),
            text = stringResource(Res.string.sure_del) + "\n" + source.tag,
            confirmButton = AlertButton(
                text = stringResource(Res.string.yes),
                onClick = {
                    showDeleteConfirm = false
                    scope.launch(NonCancellable) { source.delete() }
                    onDismiss()
                }
            ),
            dismissButton = AlertButton(
                text = stringResource(Res.string.no),
                onClick = { showDeleteConfirm = false }
            )
        )
    }
}
