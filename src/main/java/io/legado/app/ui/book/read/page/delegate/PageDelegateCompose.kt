/*
 * Page-turn delegates: each draws the page window of the view model and turns pages with its own
 * motion. Touch drags arrive as onDown/onScroll/onTouchUp; keys, clicks and the wheel ask for
 * whole turns. A finished turn calls turnPage and resets the motion in the same frame.
 */
package io.legado.app.ui.book.read.page.delegate

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntOffset
import io.legado.app.ui.book.read.ReadBookViewModelShared
import io.legado.app.ui.book.read.page.MouseDragDelegate
import io.legado.app.ui.book.read.page.entities.PageDirectionShared
import io.legado.app.ui.book.read.page.entities.PageDirectionShared.NEXT
import io.legado.app.ui.book.read.page.entities.PageDirectionShared.NONE
import io.legado.app.ui.book.read.page.entities.PageDirectionShared.PREV
import io.legado.app.ui.book.read.page.entities.TextPage
import io.legado.app.ui.book.read.page.turnPage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt

/** Auto paging, paused while a selection is made and resumed after it. */
fun interface AutoPager {
    fun resume()
}

abstract class PageDelegateCompose(val viewModel: ReadBookViewModelShared, val scope: CoroutineScope) : MouseDragDelegate {
    var autoPager: AutoPager? = null
    var isMoved = false
        protected set
    protected var startX = 0f
    protected var startY = 0f
    protected var viewWidth = 0
    protected var viewHeight = 0

    open fun onDown(x: Float, y: Float) {
        setStartPoint(x, y)
        isMoved = false
    }

    fun setStartPoint(x: Float, y: Float) {
        startX = x
        startY = y
    }

    abstract fun onScroll(x: Float, y: Float)

    abstract fun onTouchUp(x: Float, y: Float, velocityY: Float)

    /** One whole page turn with this delegate's motion. */
    abstract fun turn(direction: PageDirectionShared)

    override fun turnByMouse(direction: PageDirectionShared) = turn(direction)

    override fun onWheel(deltaY: Float) = turn(if (deltaY > 0) NEXT else PREV)

    open fun onDestroy() {}

    /** Draws the page window; [page] draws one page. */
    @Composable
    abstract fun Render(page: @Composable (TextPage?) -> Unit)

    protected fun Modifier.measured() = onSizeChanged {
        viewWidth = it.width
        viewHeight = it.height
    }
}

/** Turns in one step, without motion. */
class NoAnimPageDelegateCompose(viewModel: ReadBookViewModelShared, scope: CoroutineScope) : PageDelegateCompose(viewModel, scope) {
    override fun onScroll(x: Float, y: Float) {
        isMoved = true
    }

    override fun onTouchUp(x: Float, y: Float, velocityY: Float) {
        val dx = x - startX
        if (isMoved && abs(dx) > viewWidth / 10f) turn(if (dx < 0) NEXT else PREV)
        isMoved = false
    }

    override fun turn(direction: PageDirectionShared) {
        turnPage(viewModel, direction)
    }

    @Composable
    override fun Render(page: @Composable (TextPage?) -> Unit) {
        Box(Modifier.fillMaxSize().measured()) { page(viewModel.pageWindow.cur) }
    }
}

/**
 * Turns by moving pages sideways: a drag sets the offset, a release or a turn request animates it
 * to a whole page (turn) or back to 0 (cancel). Subclasses place the pages and draw the shadow.
 */
abstract class HorizontalPageDelegateCompose(
    viewModel: ReadBookViewModelShared,
    scope: CoroutineScope,
    private val animationSpeed: Int = 300,
) : PageDelegateCompose(viewModel, scope) {
    protected var offset by mutableFloatStateOf(0f)
    var mDirection by mutableStateOf(NONE)
        protected set
    private var anim: Job? = null
    /** Ends the running animation's turn at once. */
    private var finish: (() -> Unit)? = null

    @Composable
    abstract fun renderPages(
        pageWidthPx: Int,
        currentOffset: Float,
        direction: PageDirectionShared,
        prevContent: @Composable () -> Unit,
        curContent: @Composable () -> Unit,
        nextContent: @Composable () -> Unit,
    )

    abstract fun DrawScope.drawShadow(currentOffset: Float, viewWidth: Int)

    private fun hasPage(d: PageDirectionShared) = when (d) {
        NEXT -> viewModel.pageWindow.next != null
        PREV -> viewModel.pageWindow.prev != null
        NONE -> false
    }

    private fun finishNow() {
        anim?.cancel()
        finish?.invoke()
    }

    override fun onDown(x: Float, y: Float) {
        finishNow()
        super.onDown(x, y)
    }

    override fun onScroll(x: Float, y: Float) {
        val dx = x - startX
        if (mDirection == NONE) {
            val d = if (dx < 0) NEXT else PREV
            if (dx == 0f || !hasPage(d)) return
            mDirection = d
        }
        isMoved = true
        val w = viewWidth.toFloat()
        offset = if (mDirection == NEXT) dx.coerceIn(-w, 0f) else dx.coerceIn(0f, w)
    }

    override fun onTouchUp(x: Float, y: Float, velocityY: Float) {
        if (mDirection == NONE) isMoved = false else settle(abs(offset) > viewWidth / 4f)
    }

    override fun turn(direction: PageDirectionShared) {
        finishNow()
        if (!hasPage(direction)) return
        mDirection = direction
        settle(true)
    }

    override fun onWheel(deltaY: Float) {
        if (anim?.isActive != true) super.onWheel(deltaY)
    }

    private fun settle(commit: Boolean) {
        val dir = mDirection
        val target = if (!commit) 0f else if (dir == NEXT) -viewWidth.toFloat() else viewWidth.toFloat()
        val end = {
            finish = null
            if (commit) turnPage(viewModel, dir)
            offset = 0f
            mDirection = NONE
            isMoved = false
        }
        finish = end
        val ms = (animationSpeed * abs(target - offset) / viewWidth.coerceAtLeast(1)).roundToInt().coerceAtLeast(1)
        anim = scope.launch {
            animateOffset(target, ms)
            if (finish === end) end()
        }
    }

    /** Moves the offset to [target] in [ms] milliseconds. */
    protected open suspend fun animateOffset(target: Float, ms: Int) {
        animate(offset, target, animationSpec = tween(ms)) { v, _ -> offset = v }
    }

    /** Ends the running turn. */
    fun onAnimStop() {
        finish?.invoke()
    }

    override fun onDestroy() = finishNow()

    @Composable
    override fun Render(page: @Composable (TextPage?) -> Unit) {
        val w = viewModel.pageWindow
        Box(
            Modifier.fillMaxSize().measured().clipToBounds().drawWithContent {
                drawContent()
                if (mDirection != NONE) drawShadow(offset, size.width.toInt())
            },
        ) {
            renderPages(viewWidth, offset, mDirection, { page(w.prev) }, { page(w.cur) }, { page(w.next) })
        }
    }
}

/**
 * A page curl drawn flat: the turning page is cut at its moving edge, with the back of the
 * folded part and a shadow on the page beneath.
 */
class SimulationPageDelegateCompose(
    viewModel: ReadBookViewModelShared,
    scope: CoroutineScope,
    animationSpeed: Int = 300,
) : HorizontalPageDelegateCompose(viewModel, scope, animationSpeed) {
    /** The pointer holding the turning page; a turn animation carries it along with the edge. */
    var touchX = 0f
    var touchY = 0f
    internal var _currentOffset by this::offset

    override fun onScroll(x: Float, y: Float) {
        super.onScroll(x, y)
        touchX = x
        touchY = y
    }

    override suspend fun animateOffset(target: Float, ms: Int) =
        onAnimStartAnimation(ms, touchX, target - offset, touchY, 0f, offset, target)

    @Composable
    override fun renderPages(
        pageWidthPx: Int,
        currentOffset: Float,
        direction: PageDirectionShared,
        prevContent: @Composable () -> Unit,
        curContent: @Composable () -> Unit,
        nextContent: @Composable () -> Unit,
    ) {
        val edge = if (direction == NEXT) pageWidthPx + currentOffset else currentOffset
        fun Modifier.cut() = drawWithContent { clipRect(right = edge) { this@drawWithContent.drawContent() } }
        when (direction) {
            NEXT -> {
                nextContent()
                Box(Modifier.fillMaxSize().cut()) { curContent() }
            }
            PREV -> {
                curContent()
                Box(Modifier.fillMaxSize().cut()) { prevContent() }
            }
            NONE -> curContent()
        }
    }

    override fun DrawScope.drawShadow(currentOffset: Float, viewWidth: Int) {
        val edge = if (mDirection == NEXT) viewWidth + currentOffset else currentOffset
        val fold = (viewWidth - edge) / 2f
        if (fold > 0f) {
            drawRect(
                Brush.horizontalGradient(listOf(Color(0xFFE8E8E8), Color(0xFFBDBDBD)), edge - fold, edge),
                Offset(edge - fold, 0f), Size(fold, size.height),
            )
        }
        val w = 40f
        drawRect(Brush.horizontalGradient(listOf(Color(0x66111111), Color.Transparent), edge, edge + w), Offset(edge, 0f), Size(w, size.height))
    }
}

/** Scrolls the pages as one vertical strip; a whole turn scrolls one page height. */
class ScrollPageDelegateCompose(viewModel: ReadBookViewModelShared, scope: CoroutineScope) : PageDelegateCompose(viewModel, scope) {
    /** How far the current page has moved up out of view. */
    private var scrollY by mutableFloatStateOf(0f)
    private var lastY = 0f
    private var anim: Job? = null

    override fun onDown(x: Float, y: Float) {
        anim?.cancel()
        super.onDown(x, y)
        lastY = y
    }

    override fun onScroll(x: Float, y: Float) {
        isMoved = true
        scrollBy(lastY - y)
        lastY = y
    }

    override fun onTouchUp(x: Float, y: Float, velocityY: Float) {
        isMoved = false
        if (abs(velocityY) > 300f) scrollByAnimated(velocityY / 4)
    }

    /** Moves the text by [dy] upwards, crossing into the next or previous page as needed. */
    private fun scrollBy(dy: Float) {
        val h = viewHeight.toFloat().takeIf { it > 0f } ?: return
        var s = scrollY + dy
        while (s >= h) if (turnPage(viewModel, NEXT)) s -= h else s = 0f
        while (s < 0f) if (viewModel.pageWindow.prev != null && turnPage(viewModel, PREV)) s += h else s = 0f
        if (s > 0f && viewModel.pageWindow.next == null) s = 0f
        scrollY = s
    }

    /** Scrolls by [delta] with motion; a positive delta moves the text down (back). */
    fun scrollByAnimated(delta: Float) {
        anim?.cancel()
        anim = scope.launch {
            var last = 0f
            animate(0f, -delta, animationSpec = tween(250)) { v, _ ->
                scrollBy(v - last)
                last = v
            }
        }
    }

    fun onExternalScrollOffset(offset: Int) = scrollBy(offset.toFloat())

    /** Keeps the offset inside the page after the pages changed under it. */
    fun syncRenderPages() {
        scrollY = scrollY.coerceIn(0f, viewHeight.toFloat())
    }

    override fun turn(direction: PageDirectionShared) = scrollByAnimated(if (direction == NEXT) -viewHeight.toFloat() else viewHeight.toFloat())

    override fun onWheel(deltaY: Float) = scrollBy(deltaY * viewHeight / 12f)

    override fun onDestroy() {
        anim?.cancel()
    }

    @Composable
    override fun Render(page: @Composable (TextPage?) -> Unit) {
        val w = viewModel.pageWindow
        Box(Modifier.fillMaxSize().measured().clipToBounds()) {
            listOf(w.prev to -1, w.cur to 0, w.next to 1).forEach { (p, k) ->
                Box(Modifier.fillMaxSize().offset { IntOffset(0, (k * viewHeight - scrollY).roundToInt()) }) { page(p) }
            }
        }
    }
}
