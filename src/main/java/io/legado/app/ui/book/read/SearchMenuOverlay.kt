/*
 * Draws the search-mode reading menu as a full-screen layer driven entirely by a SearchMenuState:
 * a transparent tap catcher, two side buttons that step through results, and a bottom panel that
 * slides in and out. The panel's visibility lives in the state's bottomVisibleState, so the state
 * starts or reverses the slide, and this composable reports back through onTransitionIdle once the
 * animation has settled. Colors come from the reading-menu palette built from the state's
 * immersive flag and colors. Every tap is forwarded to a state method rather than handled here.
 */
package io.legado.app.ui.book.read

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.legado.app.ui.compose.platform.platformNavigationBarPadding
import io.legado.app.ui.compose.platform.rememberPainter
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.compose.theme.localEInk
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.main_menu
import org.jetbrains.compose.resources.stringResource

// ── 搜索菜单浮层 ──
@Composable
fun SearchMenuOverlay(state: SearchMenuState) {
    val bottomVisibleState = state.bottomVisibleState
    val currentState = bottomVisibleState.currentState

    // 过渡完成通知：等待 AnimatedVisibility 转换完全结束后再通知 state
    LaunchedEffect(bottomVisibleState.isIdle, currentState) {
        if (bottomVisibleState.isIdle) {
            state.onTransitionIdle(bottomVisibleState.currentState)
        }
    }

    // The effect above is placed before this return, so it stays in composition even when
    // rootVisible is false. Everything below, including the animated panel, is dropped from
    // composition in that case.
    if (!state.rootVisible) return

    val isEInk = localEInk.current

    // The surface and onSurface colors are shared by the panel background, the buttons and all
    // text, so the three parts always match.
    val menuPalette = rememberReadMenuPalette(
        immersive = state.immersive,
        bgColor = state.bgColor,
        textColor = state.textColor,
    )
    val menuBg = menuPalette.surface
    val menuTextColor = menuPalette.onSurface

    Box(Modifier.fillMaxSize()) {
        // ── 背景透明层 ──
        if (state.bgVisible) {
            // This full-screen box has no ripple, because indication is null, and it catches taps
            // outside the menu. It is drawn first, so the buttons and panel drawn after it sit on
            // top and receive their own clicks.
            Box(
                Modifier.fillMaxSize().clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) { state.onBgClick() },
            )
        }

        // ── 左右导航 FABs ──
        if (state.fabsVisible) {
            // Both buttons use the right-arrow icon, and the previous-result button is rotated 180
            // degrees. navigate receives the step as -1 or +1.
            ReadMenuFab(
                icon = "ic_arrow_right", desc = "上个结果",
                menuBg = menuBg, menuTextColor = menuTextColor,
                modifier = Modifier.align(Alignment.CenterStart),
                iconModifier = Modifier.rotate(180f),
            ) { state.navigate(-1) }

            ReadMenuFab(
                icon = "ic_arrow_right", desc = "下个结果",
                menuBg = menuBg, menuTextColor = menuTextColor,
                modifier = Modifier.align(Alignment.CenterEnd),
            ) { state.navigate(1) }
        }

        // ── 底部菜单 ──
        AnimatedVisibility(
            visibleState = bottomVisibleState,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = slideInVertically(animationSpec = menuSpec(isEInk, 150)) { it },
            exit = slideOutVertically(animationSpec = menuSpec(isEInk, 200)) { it },
        ) {
            // The slide lambdas return the full height, so the panel enters from entirely below
            // the screen and leaves the same way. The navigation-bar padding sits inside the
            // background, so the menu color also fills the area under the system bar.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(menuBg)
                    .platformNavigationBarPadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // 搜索信息：高 36dp，单行，超出省略
                Row(
                    modifier = Modifier.fillMaxWidth().height(36.dp).padding(horizontal = AppTheme.DesignTokens.spacingLg),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Text(
                        text = state.searchInfo,
                        modifier = Modifier.weight(1f),
                        color = menuTextColor,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }

                // 按钮行：结果、主菜单、退出，之间以加权空白分隔
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The weights 1, 2, 2, 1 split the leftover width in sixths. For example,
                    // 240dp left over gives gaps of 40, 80, 80 and 40dp, which keeps the middle
                    // button centred.
                    Spacer(Modifier.weight(1f))
                    BottomMenuItemText("ic_toc", "结果", menuTextColor) { state.clickResults() }
                    Spacer(Modifier.weight(2f))
                    BottomMenuItem("ic_menu", stringResource(Res.string.main_menu), menuTextColor) { state.clickMainMenu() }
                    Spacer(Modifier.weight(2f))
                    BottomMenuItemText("ic_auto_page_stop", "退出", menuTextColor) { state.clickExit() }
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * Lays out a fixed 60dp wide clickable column with a 20dp icon over a single-line label. The label
 * also serves as the icon's content description.
 */
@Composable
private fun BottomMenuItemText(
    iconKey: String, label: String, tint: Color,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .width(60.dp)
            .clickable(onClick = onClick)
            .padding(top = AppTheme.DesignTokens.spacingXs, bottom = AppTheme.DesignTokens.spacingDefault),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            painter = rememberPainter(iconKey), contentDescription = label,
            modifier = Modifier.size(20.dp), tint = tint,
        )
        Text(
            text = label,
            modifier = Modifier.padding(top = AppTheme.DesignTokens.spacingXs),
            color = tint,
            fontSize = 12.sp,
            maxLines = 1,
        )
    }
}

// 墨水屏下直接跳变，不做滑动动画
private fun menuSpec(isEInk: Boolean, duration: Int): FiniteAnimationSpec<IntOffset> {
    // On e-ink, snap moves the panel to its end position in one frame. Otherwise the tween runs
    // for the given milliseconds: 150 when the panel enters and 200 when it exits.
    return if (isEInk) snap() else tween(duration, easing = accelerateDecelerateEasing)
}
