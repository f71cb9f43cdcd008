/*
 * Renders a cover-style page turn where one page stays still and the other slides over or off it.
 * In renderPages the static page is composed first and the moving page second, so the moving one
 * is drawn on top, offset horizontally by currentOffset. drawShadow then paints a narrow gradient
 * strip at the moving page's right edge, using mDirection to choose its side and fade. Both
 * methods must get the same offset and direction so the shadow stays on the edge.
 */
package io.legado.app.ui.book.read.page.delegate

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.IntOffset
import io.legado.app.ui.book.read.ReadBookViewModelShared
import io.legado.app.ui.book.read.page.entities.PageDirectionShared
import kotlinx.coroutines.CoroutineScope
import kotlin.math.roundToInt

/**
 * 覆盖翻页动画实现 (Cover) - Compose版本
 *
 * 覆盖动画特点：
 * - 新/旧页面作为图层移动（非 push）
 * - 下一页：下一页固定在底层，当前页向左滑出并覆盖在下一页之上
 * - 上一页：当前页固定，上一页从左滑入覆盖当前页
 * - 图层通过绘制顺序控制，后绘制的页面在上层
 * - 阴影在移动页面边缘绘制
 */
class CoverPageDelegateCompose(
    viewModel: ReadBookViewModelShared,
    scope: CoroutineScope,
    animationSpeed: Int = 300
) : HorizontalPageDelegateCompose(viewModel, scope, animationSpeed) {

    /**
     * 覆盖动画 - 渲染覆盖图层
     * 图层架构：
     * - 底层（固定）：静态页面
     * - 上层（移动）：页面随 currentOffset 水平移动
     */
    @Composable
    override fun renderPages(
        pageWidthPx: Int,
        currentOffset: Float,
        direction: PageDirectionShared,
        prevContent: @Composable () -> Unit,
        curContent: @Composable () -> Unit,
        nextContent: @Composable () -> Unit
    ) {
        // Any direction other than PREV or NEXT shows only the current page with no offset.
        when (direction) {
            // Example: with pageWidthPx 1080 and currentOffset 300, the previous page sits at x =
            // -780, so 300px of it covers the current page; at an offset of 1080 it covers it
            // fully.
            PageDirectionShared.PREV -> {
                // 上一页：当前页作为底层固定，上一页从左侧覆盖进来
                // 底层：当前页静止
                curContent()

                // 上方图层（移动中）：上一页从左侧覆盖到当前页上
                Box(
                    modifier = Modifier
                        .offset { IntOffset((-pageWidthPx + currentOffset).roundToInt(), 0) }
                        .fillMaxSize()
                        .graphicsLayer {
                            // 上一页在当前页之后绘制，因此位于其上方
                        },
                    contentAlignment = Alignment.TopStart
                ) {
                    prevContent()
                }
            }

            // At an offset of 0 the current page fully hides the next page, which is shown as the
            // offset grows more negative.
            PageDirectionShared.NEXT -> {
                // 下一页：下一页作为底层固定，当前页从其上方滑出
                // 底层：下一页（初始被当前页完全覆盖）
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer { },
                    contentAlignment = Alignment.TopStart
                ) {
                    nextContent()
                }

                // 上方图层（移动中）：当前页滑出，覆盖在下一页上
                Box(
                    modifier = Modifier
                        .offset { IntOffset(currentOffset.roundToInt(), 0) }
                        .fillMaxSize()
                        .graphicsLayer { },
                    contentAlignment = Alignment.TopStart
                ) {
                    // This page is composed last, so it draws above the next page; an offset of
                    // -300 on a 1080px page puts its right edge at 780.
                    curContent()
                }
            }

            else -> curContent()
        }
    }

    /**
     * 绘制阴影 - 在移动页面边缘绘制渐变阴影
     */
    override fun DrawScope.drawShadow(currentOffset: Float, viewWidth: Int) {
        // This width in pixels sets both the gradient span and the rectangle width, so the two
        // always match.
        val shadowWidth = 30f

        // Example: PREV with an offset of 300 gives a strip from 270 to 300, just inside the
        // covering page. NEXT with a width of 1080 and an offset of -300 gives a strip from 780 to
        // 810, on the exposed next page.
        val shadowLeft = when (mDirection) {
            // 上一页：阴影在上一页（上方）的右边缘
            // 上一页左边缘位置 = -viewWidth + currentOffset
            // 上一页右边缘位置 = currentOffset
            PageDirectionShared.PREV -> currentOffset - shadowWidth
            // 下一页：阴影在当前页（上方）的右边缘
            // 当前页左边缘位置 = currentOffset
            // 当前页右边缘位置 = viewWidth + currentOffset
            PageDirectionShared.NEXT -> viewWidth + currentOffset
            else -> return
        }

        val startColor: Color
        val endColor: Color
        // The fade is mirrored so the dark end always touches the moving edge: the right end for
        // PREV and the left end for NEXT.
        when (mDirection) {
            PageDirectionShared.PREV -> {
                startColor = Color.Transparent
                endColor = Color(0x66111111)
            }
            PageDirectionShared.NEXT -> {
                startColor = Color(0x66111111)
                endColor = Color.Transparent
            }
            else -> return
        }

        val gradient = Brush.horizontalGradient(
            colors = listOf(startColor, endColor),
            startX = shadowLeft,
            endX = shadowLeft + shadowWidth
        )

        // 在 Compose 中 DrawScope 已经是绘制作用域，直接绘制即可
        drawRect(
            brush = gradient,
            topLeft = Offset(shadowLeft, 0f),
            size = Size(shadowWidth, size.height)
        )
    }
}
