/*
 * Draws a horizontal slide page turn in Compose: the current page and one neighbouring page move
 * together by the same drag offset, so the neighbour slides in beside the current page instead of
 * being uncovered beneath it. The parent delegate supplies the page width, the current offset and
 * the turn direction to renderPages. This class only chooses which pages to draw and where to
 * place them. Shadow drawing is switched off by overriding drawShadow with an empty body.
 */
package io.legado.app.ui.book.read.page.delegate

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.IntOffset
import io.legado.app.ui.book.read.ReadBookViewModelShared
import io.legado.app.ui.book.read.page.entities.PageDirectionShared
import kotlinx.coroutines.CoroutineScope
import kotlin.math.roundToInt

/**
 * 滑动翻页委托类 - Compose版本
 * 水平滑动翻页效果
 */
class SlidePageDelegateCompose(
    viewModel: ReadBookViewModelShared,
    scope: CoroutineScope,
    animationSpeed: Int = 300
) : HorizontalPageDelegateCompose(viewModel, scope, animationSpeed) {

    /**
     * 滑动翻页效果 也会显示下一页内容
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
        // Only PREV and NEXT draw two pages; any other direction draws the current page alone,
        // with no offset.
        when (direction) {
            PageDirectionShared.PREV -> {
                // Previous page slides from left
                Box(
                    modifier = Modifier
                        .offset {
                            // The previous page sits exactly one page width left of the current
                            // page. With width 1080 and offset 300 it is placed at -780, so its
                            // right edge meets the current page's left edge at x=300.
                            val x = currentOffset - pageWidthPx
                            // The float offset is rounded to whole pixels because IntOffset takes
                            // integers.
                            IntOffset(x.roundToInt(), 0)
                        }
                        .fillMaxSize()
                        .graphicsLayer {
                        }
                ) {
                    prevContent()
                }
                
                // Current page
                Box(
                    modifier = Modifier
                        .offset {
                            // The current page moves by the raw offset, so at offset 0 it fills
                            // the view and the neighbour lies fully off-screen.
                            IntOffset(currentOffset.roundToInt(), 0)
                        }
                        .fillMaxSize()
                        .graphicsLayer {
                        }
                ) {
                    curContent()
                }
            }
            PageDirectionShared.NEXT -> {
                // Next page slides from right
                Box(
                    modifier = Modifier
                        .offset {
                            // The next page sits one page width right of the current page. With
                            // width 1080 and offset -300 it is placed at 780, the same x as the
                            // current page's right edge (-300 + 1080).
                            val x = currentOffset + pageWidthPx
                            IntOffset(x.roundToInt(), 0)
                        }
                        .fillMaxSize()
                        .graphicsLayer {
                        }
                ) {
                    nextContent()
                }
                
                // Current page
                Box(
                    modifier = Modifier
                        .offset {
                            // Uses the same offset as the next page, so the two pages move as one
                            // strip with no gap.
                            IntOffset(currentOffset.roundToInt(), 0)
                        }
                        .fillMaxSize()
                        .graphicsLayer {
                        }
                ) {
                    curContent()
                }
            }
            else -> {
                // With no direction there is nothing to slide in, so the current page is drawn
                // without any offset.
                curContent()
            }
        }
    }

    /**
     * 不显示阴影
     */
    override fun DrawScope.drawShadow(
        currentOffset: Float,
        viewWidth: Int
    ){

    }
}
