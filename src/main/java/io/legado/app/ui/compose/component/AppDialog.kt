/*
 * Shows app dialogs in two forms, a centered dialog and a bottom sheet. Outside E-Ink mode, both
 * animate through a 0..1 progress Animatable. Back key, window dismissal, scrim taps and content
 * requests all set a dismissing flag, and an effect watching that flag hands onDismissRequest to
 * exitAnimation. In E-Ink mode, most of these paths call onDismissRequest directly. The animated
 * sheet keeps one dragOffset state written by its own pointer loop, a NestedScrollConnection and
 * bounce animations; settleDrag decides on release whether to close, expand or return. Content can
 * mark window areas that never start a sheet drag, and can close the sheet through
 * LocalSheetDismissRequest.
 */
package io.legado.app.ui.compose.component

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animate
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.fastAll
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import io.legado.app.help.config.AppConfigProviders
import io.legado.app.ui.compose.platform.BackLayerHandler
import io.legado.app.ui.compose.platform.LocalOverlayTopInset
import io.legado.app.ui.compose.platform.LocalStatusBarPaddingEnabled
import io.legado.app.ui.compose.platform.PlatformDialogDim
import io.legado.app.ui.compose.platform.platformStatusBarPadding
import io.legado.app.ui.compose.platform.rememberVisibleStatusBarHeightPx
import io.legado.app.ui.compose.theme.AppTextMenuState
import io.legado.app.ui.compose.theme.LocalAppTextMenuState
import io.legado.app.ui.compose.theme.ProvidePlatformTextMenu
import io.legado.app.ui.root.PlatformCapabilityProviders
import io.legado.app.utils.ScreenInfoProviders
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * 为弹窗窗口提供文本菜单状态，外层已有状态时沿用外层状态。
 */
@Composable
fun WithWindowTextMenu(content: @Composable () -> Unit) {
    val parentTextMenuState = LocalAppTextMenuState.current
    // When a parent state exists it is shared, so the dialog window and its host use one menu
    // state; otherwise a new state lives as long as this composition.
    val textMenuState = parentTextMenuState ?: remember { AppTextMenuState() }
    ProvidePlatformTextMenu(textMenuState, content)
}

/**
 * 当前 sheet 的拖拽排除区域；不在 sheet 内时为 null。
 */
private val LocalSheetDragExclusion = staticCompositionLocalOf<SheetDragExclusion?> { null }

/**
 * sheet 内容可用的命令式关闭回调，与 sheet 自身的返回键关闭走同一路径。
 * 不在 sheet 内时为 null。
 */
val LocalSheetDismissRequest = staticCompositionLocalOf<(() -> Unit)?> { null }

/**
 * 把当前元素在窗口中的区域登记为 sheet 拖拽排除区域，离开组合时移除；
 * 不在 sheet 内时原样返回。
 */
@Composable
fun Modifier.sheetDragExclusion(): Modifier {
    // Outside a sheet no token or effect is created, so the modifier costs nothing there.
    val exclusion = LocalSheetDragExclusion.current ?: return this
    // A fresh identity object per element is the key into the exclusion, so each element only
    // replaces or removes its own rectangle.
    val token = remember { Any() }
    DisposableEffect(exclusion, token) {
        // Removing the entry on dispose keeps a departed element's old bounds from still blocking
        // drags.
        onDispose { exclusion.remove(token) }
    }
    // Bounds are stored again on every positioning pass, in window coordinates, which is the same
    // space the sheet's press test converts touches into.
    return onGloballyPositioned { exclusion.put(token, it.boundsInWindow()) }
}

/**
 * 通用弹窗：E-Ink 模式下直接显示并直接关闭；其余情况带进入/退出动效，
 * 关闭请求先播放退出动画再回调 [onDismissRequest]。
 */
@Composable
fun AppDialog(
    onDismissRequest: () -> Unit = {},
    properties: DialogProperties = AppDialogSizes.properties(),
    // 是否绘制暗层。
    dim: Boolean = true,
    onDismiss: (() -> Unit)? = null,
    props: DialogProperties = properties,
    config: DialogProperties = props,
    sizes: DialogProperties = config,
    content: @Composable () -> Unit,
) {
    val onDismissRequest = onDismiss ?: onDismissRequest
    val properties = sizes
    // This flag is the only trigger for the exit animation; the shown code only ever sets it to
    // true.
    var dismissing by remember { mutableStateOf(false) }
    // Keyed on onDismissRequest, so a new callback yields a new lambda for the back handler.
    val requestDismiss = remember(onDismissRequest) {
        {
            // In E-Ink mode there is no exit animation to wait for, so the callback runs at once.
            if (AppConfigProviders.get().isEInkMode) {
                onDismissRequest()
            } else {
                dismissing = true
            }
        }
    }
    BackLayerHandler(enabled = true, onBack = requestDismiss)
    // The mode is read on each composition, so a change of mode switches between the two branches.
    if (AppConfigProviders.get().isEInkMode) {
        // E-Ink 模式跳过动效与暗层，但保留 WithWindowTextMenu。
        Dialog(onDismissRequest = onDismissRequest, properties = properties) {
            WithWindowTextMenu {
                Box(Modifier.directionKeyFocusNavigation(LocalFocusManager.current), Alignment.TopStart) {
                    content()
                }
            }
        }
        return
    }
    // The spec is read once per dialog and kept for both the enter and exit effects.
    val dialogSpec = remember { PlatformCapabilityProviders.get().dialogTransitionSpec }
    // Window dismissal only sets the flag, so it plays the exit animation before the callback
    // runs.
    Dialog(onDismissRequest = { dismissing = true }, properties = properties) {
        WithWindowTextMenu {
            // The dim layer is composed before the content inside the same window, so it is drawn
            // beneath it.
            if (dim) {
                PlatformDialogDim()
            }

            // A progress of 0 means fully hidden and 1 means fully shown; the enter and exit
            // effects drive it.
            val progress = remember { Animatable(0f) }
            // Keyed on Unit, so the enter animation starts once, when the dialog first composes.
            LaunchedEffect(Unit) { progress.enterAnimation(dialogSpec) }
            // This runs again whenever dismissing changes; the run with false returns at once, so
            // only the switch to true plays the exit.
            LaunchedEffect(dismissing) {
                if (!dismissing) return@LaunchedEffect
                progress.exitAnimation(
                    spec = dialogSpec,
                    onDismissRequest = onDismissRequest,
                )
            }
            // Reading the value during composition makes each animation frame recompose, and the
            // layer block below captures this frame's number.
            val p = progress.value

            // 顶部浮层占用的高度大于 0 时，内容整体下移让出该区域。
            val overlayTopInset = LocalOverlayTopInset.current
            val contentTopModifier = if (overlayTopInset > 0.dp) {
                Modifier.padding(top = overlayTopInset)
            } else {
                Modifier
            }
            Box(
                Modifier
                    .directionKeyFocusNavigation(LocalFocusManager.current)
                    .then(contentTopModifier),
                Alignment.TopStart,
            ) {
                // 进入动效：按进度从 enterScaleFrom 缩放到 1，可选淡入。
                Box(
                    Modifier.graphicsLayer {
                        // With enterScaleFrom 0.9 and p 0.5 the scale is 0.9 + 0.1 × 0.5 = 0.95;
                        // at p 1 it is exactly 1.
                        val scale = dialogSpec.enterScaleFrom +
                            (1f - dialogSpec.enterScaleFrom) * p
                        scaleX = scale
                        scaleY = scale
                        alpha = if (dialogSpec.enterFadeIn) p else 1f
                    },
                    Alignment.TopStart,
                ) {
                    content()
                }
            }
        }
    }
}

/**
 * 底部弹出的 sheet 弹窗。点击 sheet 之外的区域或返回键关闭；
 * 非全屏时可向上拖拽展开，向下拖拽或快速下滑关闭。
 */
@Composable
fun AppBottomSheetDialog(
    onDismissRequest: () -> Unit,
    properties: DialogProperties = AppDialogSizes.properties(),
    maxHeight: Dp? = null,
    fullScreen: Boolean = false,
    sheetHeight: Dp? = null,
    content: @Composable () -> Unit,
) {
    val maxHeight = sheetHeight ?: maxHeight
    // E-Ink 模式下直接调用 onDismissRequest，不播放退出动画。
    var dismissing by remember { mutableStateOf(false) }
    // requestDismiss is remembered without keys, so it reads the callback through this state to
    // always call the latest one.
    val currentOnDismissRequest = rememberUpdatedState(onDismissRequest)
    val requestDismiss = remember {
        {
            if (AppConfigProviders.get().isEInkMode) {
                currentOnDismissRequest.value()
            } else {
                dismissing = true
            }
        }
    }
    BackLayerHandler(enabled = true, onBack = requestDismiss)
    // One exclusion object per sheet is shared with the content in both the E-Ink and the animated
    // branch.
    val dragExclusion = remember { SheetDragExclusion() }

    if (AppConfigProviders.get().isEInkMode) {
        // In E-Ink mode, window dismissal and the scrim call onDismissRequest directly, and
        // requestDismiss, given to the content, does the same in this mode.
        Dialog(onDismissRequest = onDismissRequest, properties = properties) {
            WithWindowTextMenu {
                CompositionLocalProvider(
                    LocalSheetDragExclusion provides dragExclusion,
                    LocalSheetDismissRequest provides requestDismiss,
                ) {
                    // No modifier is passed, so this sheet has no drag, nested scroll or slide;
                    // its height comes only from maxHeight or fullScreen.
                    BottomSheetScaffold(
                        onDismissRequest = onDismissRequest,
                        maxHeight = maxHeight,
                        fullScreen = fullScreen,
                    ) { content() }
                }
            }
        }
        return
    }

    val dialogSpec = remember { PlatformCapabilityProviders.get().dialogTransitionSpec }
    // As in AppDialog, window dismissal only raises the flag so the exit animation runs first.
    Dialog(onDismissRequest = { dismissing = true }, properties = properties) {
        WithWindowTextMenu {
            val progress = remember { Animatable(0f) }

            // 拖拽偏移：0 为默认位置，负值为向上展开，正值为向下拖动。
            val dragOffset = remember { mutableStateOf(0f) }
            // 默认位置下 sheet 的高度。
            val defaultAnchorPx = remember { mutableStateOf(0) }
            // sheet 当前测量高度。
            val sheetHeightPx = remember { mutableStateOf(0) }
            // 回弹动画在独立协程中运行，不受手势协程取消影响。
            val bounceJob = remember { mutableStateOf<Job?>(null) }
            // Bounce animations run in this scope, not in the gesture coroutine, so ending a
            // gesture does not stop them.
            val scope = rememberCoroutineScope()
            val density = LocalDensity.current
            // The gesture and scroll handlers are created once, so they read the current
            // !fullScreen value through this state.
            val dragEnabledState = rememberUpdatedState(!fullScreen)
            // sheet 在窗口中的位置，用于判定手指落点与拖拽排除区域。
            val sheetCoordinatesState = remember { mutableStateOf<LayoutCoordinates?>(null) }

            // At density 3 this is 360 px; settleDrag raises it to a quarter of the sheet height
            // when that is larger.
            val dismissDistancePx = with(density) { 120.dp.toPx() }
            val flingDismissVPx = with(density) { 800.dp.toPx() }
            val flingExpandVPx = with(density) { 800.dp.toPx() }

            // 向上展开的上限：锚定高度减去状态栏与顶部浮层。
            val fullScreenAnchorHeightPx =
                LocalDialogAnchorSize.current?.height ?: ScreenInfoProviders.get().screenHeightPx
            val overlayTopInsetPx = with(density) { LocalOverlayTopInset.current.roundToPx() }
            // With an anchor height of 2400 px, an 80 px status bar and no overlay, the expanded
            // height is 2320 px; it never goes below 0.
            val fullScreenAnchorPx = (fullScreenAnchorHeightPx - rememberVisibleStatusBarHeightPx() - overlayTopInsetPx).coerceAtLeast(0)
            // Kept in updated state so the remembered maxUpwardDrag lambda sees the current
            // expanded height. With a default height of 1000 px and 2320 px expanded, the sheet
            // can be pulled up by at most 1320 px.
            val fullScreenAnchorPxState = rememberUpdatedState(fullScreenAnchorPx)

            // 默认位置之上可向上拖动的最大距离。
            val maxUpwardDrag = remember(fullScreenAnchorPxState) {
                { (fullScreenAnchorPxState.value - defaultAnchorPx.value).toFloat().coerceAtLeast(0f) }
            }

            // 以动画移动到目标偏移，先取消进行中的回弹。
            val bounceTo = remember(scope) {
                { targetOffset: Float ->
                    bounceJob.value?.cancel()
                    // The job is stored so the next bounce, a new drag or the scroll handlers can
                    // see or cancel it.
                    bounceJob.value = scope.launch {
                        // This animates from the current offset to the target and writes every
                        // frame into dragOffset, which recomposes the sheet.
                        animate(dragOffset.value, targetOffset) { value, _ -> dragOffset.value = value }
                    }
                }
            }

            // 松手后按偏移与速度决定关闭、展开或回到默认位置。
            val settleDrag: (Float) -> Unit = remember(dismissDistancePx, maxUpwardDrag, flingDismissVPx, flingExpandVPx, bounceTo) {
                { yVel ->
                    if (!dismissing) {
                        // With a 360 px base and a 2000 px sheet, the close distance is max(360,
                        // 500) = 500 px.
                        val md = dismissDistancePx.coerceAtLeast(sheetHeightPx.value * 0.25f)
                        val mu = maxUpwardDrag()
                        // Closing needs a downward offset plus either that distance or a downward
                        // fling of at least flingDismissVPx.
                        if (dragOffset.value > 0f &&
                            (dragOffset.value >= md || yVel >= flingDismissVPx)
                        ) {
                            dismissing = true
                        } else if (yVel <= -flingExpandVPx) {
                            // A fast upward fling expands fully, whatever the current offset.
                            bounceTo(-mu)
                        } else if (dragOffset.value <= -mu / 2f) {
                            // With mu 1320 an offset of −700 is past −660, so the sheet snaps
                            // fully open.
                            bounceTo(-mu)
                        } else if (dragOffset.value != 0f) {
                            // Any other nonzero offset springs back to the default position; at
                            // exactly 0 nothing is started.
                            bounceTo(0f)
                        }
                    }
                }
            }

            // 内部列表滚动剩余的位移用于展开/收起 sheet。
            val nestedScrollConnection = remember {
                // The connection is remembered once, so it reads all changing values through state
                // objects.
                object : NestedScrollConnection {
                    override fun onPreScroll(
                        available: Offset,
                        source: NestedScrollSource,
                    ): Offset {
                        if (!dragEnabledState.value) return Offset.Zero
                        if (dismissing) return Offset.Zero
                        // While a bounce runs, nothing is taken from scrolling, so the animation
                        // and the finger never write the offset at once.
                        if (bounceJob.value?.isActive == true) return Offset.Zero
                        // Scrolling down while expanded first shrinks the sheet toward its default
                        // height, before the inner list scrolls.
                        if (source == NestedScrollSource.UserInput &&
                            available.y > 0f &&
                            dragOffset.value < 0f
                        ) {
                            val newOffset =
                                (dragOffset.value + available.y).coerceAtMost(0f)
                            // With offset −300 and 500 available, the new offset is capped at 0,
                            // so 300 is used and the list gets the remaining 200.
                            val consumed = newOffset - dragOffset.value
                            dragOffset.value = newOffset
                            return Offset(0f, consumed)
                        }
                        return Offset.Zero
                    }

                    override fun onPostScroll(
                        consumed: Offset,
                        available: Offset,
                        source: NestedScrollSource,
                    ): Offset {
                        if (!dragEnabledState.value) return Offset.Zero
                        if (dismissing) return Offset.Zero
                        if (bounceJob.value?.isActive == true) return Offset.Zero
                        // Only upward user scroll left over after the list can scroll no further
                        // expands the sheet.
                        if (source != NestedScrollSource.UserInput || available.y >= 0f) {
                            return Offset.Zero
                        }
                        val maxUp = maxUpwardDrag()
                        // With maxUp 1320, offset −1300 and −50 available, the offset stops at
                        // −1320 and only −20 is consumed.
                        val newOffset =
                            (dragOffset.value + available.y).coerceAtLeast(-maxUp)
                        val consumedUp = newOffset - dragOffset.value
                        dragOffset.value = newOffset
                        return Offset(0f, consumedUp)
                    }

                    /**
                     * At the default offset only a fast upward fling goes through settleDrag, to
                     * expand the sheet, and any other fling is left to the inner list. Otherwise the
                     * fling goes through settleDrag and all of the velocity is returned as consumed.
                     */
                    override suspend fun onPreFling(available: Velocity): Velocity {
                        if (!dragEnabledState.value) return Velocity.Zero
                        if (dismissing) return Velocity.Zero
                        if (dragOffset.value == 0f && available.y > -flingExpandVPx) return Velocity.Zero
                        settleDrag(available.y)
                        return available
                    }
                }
            }

            // Same enter and exit effects as AppDialog, driving the sheet's slide instead of a
            // scale.
            LaunchedEffect(Unit) { progress.enterAnimation(dialogSpec) }
            LaunchedEffect(dismissing) {
                if (!dismissing) return@LaunchedEffect
                progress.exitAnimation(
                    spec = dialogSpec,
                    onDismissRequest = onDismissRequest,
                )
            }
            // Switching to full screen stops any bounce and resets the offset, so no drag height
            // is left over; this also runs at first composition.
            LaunchedEffect(fullScreen) {
                if (fullScreen) {
                    bounceJob.value?.cancel()
                    dragOffset.value = 0f
                }
            }

            val p = progress.value
            // Read here so a change recomposes and the layer block uses this frame's offset.
            val dragOffsetValue = dragOffset.value

            // 滑入距离取 sheet 高度与弹窗全高中较大者。
            val anchorSlidePx = with(LocalDensity.current) { AppDialogSizes.fullHeight().toPx() }
            // With a 600 px sheet and a full height of 1800 px, the sheet starts 1800 px lower at
            // p 0 and 900 px lower at p 0.5.
            val slideHeightPx = max(sheetHeightPx.value.toFloat(), anchorSlidePx)

            // 拖拽展开时以显式高度固定 sheet。
            BottomSheetScaffold(
                onDismissRequest = {
                    dismissing = true
                },
                modifier = Modifier
                    .onSizeChanged { size ->
                        sheetHeightPx.value = size.height
                        // The default height is only recorded at offset 0, because while expanded
                        // the sheet is forced to a larger height that must not replace it.
                        if (dragOffset.value == 0f) {
                            defaultAnchorPx.value = size.height
                        }
                    }
                    .nestedScroll(nestedScrollConnection)
                    .graphicsLayer {
                        // 进度从 0 到 1 时 sheet 自下而上滑入；向下拖动时整体下移。
                        val downPush = if (dragOffsetValue > 0f) dragOffsetValue else 0f
                        // A positive offset moves the layer down; negative offsets are applied as
                        // extra height instead, through heightPx.
                        translationY = slideHeightPx * (1f - p) + downPush
                        alpha = if (dialogSpec.enterFadeIn) p else 1f
                    }
                    .onGloballyPositioned { sheetCoordinatesState.value = it }
                    .pointerInput(Unit) {
                        // Each pass of this loop covers one gesture, from the first press until
                        // every pointer is up.
                        awaitEachGesture {
                            val touchSlop = this@pointerInput.viewConfiguration.touchSlop
                            val slopSquared = touchSlop * touchSlop
                            var isDragging = false
                            val tracker = VelocityTracker()
                            var isOnSheet = false
                            var excluded = false
                            var dragStartY = 0f
                            while (true) {
                                val event = awaitPointerEvent()
                                // When all pointers are released the loop ends and the settle step
                                // below runs.
                                if (event.changes.fastAll { !it.pressed }) break
                                // Only the first change is followed, so extra fingers do not drive
                                // the drag.
                                val pointer = event.changes.first()

                                // A press resets all tracking. A drag can only start when dragging
                                // is enabled, the sheet is not closing and its coordinates are
                                // attached.
                                if (event.type == PointerEventType.Press) {
                                    val sheetCoordinates = sheetCoordinatesState.value
                                    if (dragEnabledState.value && !dismissing &&
                                        sheetCoordinates != null && sheetCoordinates.isAttached
                                    ) {
                                        // The touch is converted to window coordinates so it can
                                        // be compared both with the sheet bounds and with the
                                        // rectangles the content registered.
                                        val windowPosition = sheetCoordinates.localToWindow(pointer.position)
                                        isOnSheet = sheetCoordinates
                                            .boundsInWindow()
                                            .contains(windowPosition)
                                        // A press inside a registered rectangle is marked
                                        // excluded, and all moves of that gesture are left to the
                                        // content.
                                        excluded = isOnSheet && dragExclusion.contains(windowPosition)
                                        dragStartY = pointer.position.y
                                    } else {
                                        isOnSheet = false
                                        excluded = false
                                    }
                                    isDragging = false
                                    tracker.resetTracking()
                                    continue
                                }

                                // These events are not consumed, so the content under the finger
                                // handles them as usual.
                                if (!isOnSheet || excluded) continue

                                // Because dragStartY moves to each position below slop, this test
                                // measures movement between consecutive events, not total distance
                                // since the press.
                                if (!isDragging) {
                                    val totalDelta = pointer.position.y - dragStartY
                                    val totalDistSq = totalDelta * totalDelta
                                    if (totalDistSq > slopSquared) {
                                        // A first move past slop that goes downward ends this
                                        // gesture here, with no drag and no settle step.
                                        if (totalDelta > 0f) {
                                            // 向下拖动不在这里处理
                                            break
                                        }
                                        // An upward move past slop starts the drag and cancels any
                                        // bounce, so the finger takes over the offset.
                                        isDragging = true
                                        bounceJob.value?.cancel()
                                    } else {
                                        // 未超过 touch slop 时更新起点，等待下一次判定
                                        dragStartY = pointer.position.y
                                        continue
                                    }
                                }

                                // dy is the movement since the previous event, because dragStartY
                                // is moved forward after every event.
                                val dy = pointer.position.y - dragStartY
                                val currentOffset = dragOffset.value
                                // 只消费向上展开的位移，其余事件交给内部滚动。
                                if (dy < 0f) {
                                    val maxUp = maxUpwardDrag()
                                    val newOffset =
                                        (currentOffset + dy).coerceAtLeast(-maxUp)
                                    val delta = newOffset - currentOffset
                                    // With maxUp 1320 and offset −1310, a −30 move gives −1320 and
                                    // delta −10, which is consumed. At the cap delta is 0 and the
                                    // event passes on to inner scrolling.
                                    if (delta < 0f) {
                                        dragOffset.value = newOffset
                                        pointer.consume()
                                    }
                                    // delta == 0: 已到上限，事件继续传递
                                }
                                // Every move of the drag is recorded, even unconsumed ones, so the
                                // release velocity reflects the whole motion.
                                tracker.addPosition(
                                    pointer.uptimeMillis,
                                    pointer.position,
                                )
                                dragStartY = pointer.position.y
                            }
                            // Only gestures that became an upward drag on a non-excluded part of
                            // the sheet are settled.
                            if (!isDragging || !isOnSheet || excluded) return@awaitEachGesture
                            if (!dragEnabledState.value || dismissing) return@awaitEachGesture
                            val velocity = tracker.calculateVelocity()
                            // The release velocity feeds the same decision used for nested-scroll
                            // flings.
                            settleDrag(velocity.y)
                        }
                    },
                maxHeight = maxHeight,
                fullScreen = fullScreen,
                heightPx = if (dragOffset.value != 0f) {
                    (defaultAnchorPx.value - dragOffset.value.coerceAtMost(0f))
                        .roundToInt()
                } else null,
            ) {
                // 向内容提供拖拽排除区域与命令式关闭入口。
                CompositionLocalProvider(
                    LocalSheetDragExclusion provides dragExclusion,
                    LocalSheetDismissRequest provides requestDismiss,
                ) { content() }
            }
        }
    }
}

/**
 * sheet 布局：铺满的外层区域点击时调用 [onDismissRequest]，
 * sheet 卡片贴底显示在其上方。
 */
@Composable
private fun BottomSheetScaffold(
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    maxHeight: Dp? = null,
    fullScreen: Boolean = false,
    heightPx: Int? = null,
    content: @Composable () -> Unit,
) {
    // This box fills the dialog window; the scrim and the sheet are layered inside it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .directionKeyFocusNavigation(LocalFocusManager.current),
        contentAlignment = Alignment.TopStart,
    ) {
        // 外层点击区域，无点击指示。
        val scrimInteractionSource = remember { MutableInteractionSource() }
        // The scrim comes first, so the sheet sits above it and only taps outside the sheet reach
        // this handler. In the animated sheet this handler only sets the dismissing flag.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable(
                    interactionSource = scrimInteractionSource,
                    indication = null,
                ) { onDismissRequest() },
        )

        // 全屏：铺满高度并让出状态栏与顶部浮层；
        // 拖拽展开：固定为 heightPx；
        // 默认：高度不超过 maxHeight，未指定时不超过弹窗全高。
        val sheetSizeModifier = if (fullScreen) {
            // Full screen is tested first, so it takes precedence over any heightPx passed by a
            // drag.
            Modifier
                .fillMaxHeight()
                .platformStatusBarPadding()
                .padding(top = LocalOverlayTopInset.current)
        } else if (heightPx != null) {
            val density = LocalDensity.current
            // At density 3.5, a heightPx of 1400 (default 1000 minus an offset of −400) becomes
            // 400 dp.
            Modifier.height(with(density) { heightPx.toDp() })
        } else {
            // Without maxHeight, the sheet is capped at the dialog's full height and otherwise
            // wraps its content.
            Modifier.heightIn(max = maxHeight ?: AppDialogSizes.fullHeight())
        }

        // The caller's modifier goes on the card, not the scrim, so gestures, nested scroll and
        // slide apply only to the sheet itself.
        Box(
            modifier = modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .then(sheetSizeModifier),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // 状态栏间距已由外层处理，内容内部不再重复添加。
            CompositionLocalProvider(LocalStatusBarPaddingEnabled provides false) {
                // Status bar padding is turned off for the content because the full-screen branch
                // already adds it.
                content()
            }
        }
    }
}
