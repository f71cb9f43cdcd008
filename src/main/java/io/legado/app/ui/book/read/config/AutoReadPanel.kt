/*
 * Shows a bottom-sheet panel for automatic page turning: a slider sets the seconds per page and
 * four icon buttons trigger reader actions. AutoReadPanelDialogHost wraps AutoReadPanel in a
 * themed sheet. AutoReadPanel keeps a local speed while the user drags. It writes that speed to
 * AutoReadController only once the drag finishes, then calls AutoReadActions.upTtsSpeechRate.
 * Every button click is passed straight to an AutoReadActions callback, and the panel keeps no
 * other state.
 */
package io.legado.app.ui.book.read.config

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.legado.app.ui.compose.component.AppBottomSheetDialog
import io.legado.app.ui.compose.component.AppDialogSizes
import io.legado.app.ui.compose.component.AppSlider
import io.legado.app.ui.compose.platform.rememberPainter
import io.legado.app.ui.compose.theme.AppTheme
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.auto_page_speed
import legado.ui.generated.resources.chapter_list
import legado.ui.generated.resources.main_menu
import legado.ui.generated.resources.setting
import legado.ui.generated.resources.stop
import org.jetbrains.compose.resources.stringResource

/**
 * 自动翻页面板。
 */
@Composable
fun AutoReadPanelDialogHost(
    controller: AutoReadController,
    actions: AutoReadActions,
    onDismiss: () -> Unit,
) {
    // onDismiss is called only through the sheet's dismiss request; none of the panel's buttons
    // close the sheet themselves.
    AppBottomSheetDialog(
        onDismissRequest = onDismiss,
        properties = AppDialogSizes.properties(),
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = AppTheme.DesignTokens.shapeDefault,
            color = AppTheme.colors.fillet,
        ) {
            AutoReadPanel(
                controller = controller,
                actions = actions,
            )
        }
    }
}

/**
 * The panel depends only on the controller and actions it is given, so it can be shown with or
 * without the dialog host.
 */
@Composable
fun AutoReadPanel(
    controller: AutoReadController,
    actions: AutoReadActions,
) {
    val colors = AppTheme.colors
    // remember has no key, so the value is read from the controller once when the panel enters
    // composition. Later changes to controller.autoReadSpeed are not shown while the panel stays
    // open. A stored value of 0 or less is shown as 1, so a stored 0 appears as "1s".
    var speed by remember { mutableIntStateOf(controller.autoReadSpeed.coerceAtLeast(1)) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(AppTheme.DesignTokens.spacingDefault, AppTheme.DesignTokens.spacingDefault),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 自动翻页标题和数值
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) makes the title fill the remaining width, which pushes the numeric value
            // to the right edge of the row.
            Text(
                text = stringResource(Res.string.auto_page_speed),
                modifier = Modifier
                    .weight(1f)
                    .padding(AppTheme.DesignTokens.spacingDefault),
                color = colors.primaryText,
                fontSize = 14.sp,
            )
            // This label follows the local speed while dragging, even though the controller still
            // holds the old value until release.
            Text(
                text = "${speed}s",
                modifier = Modifier.padding(AppTheme.DesignTokens.spacingDefault),
                color = colors.primaryText,
                fontSize = 14.sp,
            )
        }

        // 速度调节滑块，松手后才保存速度
        AppSlider(
            value = speed,
            maxValue = 120,
            onValueChange = { speed = it.coerceAtLeast(1) },
            modifier = Modifier.fillMaxWidth(),
            minValue = 1,
            onValueChangeFinished = {
                controller.autoReadSpeed = speed
                actions.upTtsSpeechRate()
            },
        )

        // 底部图标按钮
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = AppTheme.DesignTokens.spacingDefault),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Each button passes its click straight to one AutoReadActions callback. The panel
            // does not close or change any state itself.
            ReadMenuIconButton(
                iconKey = "ic_toc",
                text = stringResource(Res.string.chapter_list),
                tint = colors.primaryText,
            ) { actions.openChapterList() }

            // The three equal-weight spacers split the free width evenly, so the four fixed-width
            // buttons sit at both edges with equal gaps between them.
            Spacer(Modifier.weight(1f))

            ReadMenuIconButton(
                iconKey = "ic_menu",
                text = stringResource(Res.string.main_menu),
                tint = colors.primaryText,
            ) { actions.showMenuBar() }

            Spacer(Modifier.weight(1f))

            ReadMenuIconButton(
                iconKey = "ic_auto_page_stop",
                text = stringResource(Res.string.stop),
                tint = colors.primaryText,
            ) { actions.autoPageStop() }

            Spacer(Modifier.weight(1f))

            ReadMenuIconButton(
                iconKey = "ic_settings",
                text = stringResource(Res.string.setting),
                tint = colors.primaryText,
            ) { actions.showReadStyle() }
        }
    }
}

@Composable
private fun ReadMenuIconButton(
    iconKey: String,
    text: String,
    tint: Color,
    onClick: () -> Unit,
) {
    // clickable is applied before padding, so the bottom padding is still part of the touch area.
    // The 50dp width keeps all four buttons the same size, and heightIn lets the column grow
    // taller if the label needs more room.
    Column(
        modifier = Modifier
            .width(50.dp)
            .heightIn(min = 50.dp)
            .clickable(onClick = onClick)
            .padding(bottom = AppTheme.DesignTokens.spacingDefault),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon is looked up by its string key through rememberPainter; the label text also
        // serves as its accessibility description.
        Icon(
            painter = rememberPainter(iconKey),
            contentDescription = text,
            modifier = Modifier.size(24.dp),
            tint = tint,
        )
        // maxLines = 1 stops a long translated label from wrapping inside the fixed 50dp width.
        Text(
            text = text,
            modifier = Modifier.padding(top = AppTheme.DesignTokens.spacingXs),
            color = tint,
            fontSize = 12.sp,
            maxLines = 1,
        )
    }
}
