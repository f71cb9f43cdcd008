/*
 * Builds the page-turn delegate for a reader view model inside Compose and picks its type from the
 * view model's page animation setting. A collector of config-change events copies a new page
 * animation value into remembered state. That value is a remember key, so changing it builds a new
 * delegate. The delegate is registered on the view model, destroyed on dispose, and cleared from
 * the view model only if it is still the one registered.
 */
package io.legado.app.ui.book.read.page.delegate

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import io.legado.app.ui.book.read.ReadBookEvents
import io.legado.app.ui.book.read.ReadBookViewModelShared
import io.legado.app.ui.book.read.ReadConfigChange

/**
 * 创建与 [viewModel] 绑定的 PageDelegate。
 * 生命周期与 viewModel 绑定。
 */
@Composable
fun rememberPageDelegate(viewModel: ReadBookViewModelShared): PageDelegateCompose {
    val scope = rememberCoroutineScope()
    // Keyed on viewModel, so a different view model restarts from its own current setting.
    val pageAnim = remember(viewModel) { mutableIntStateOf(viewModel.pageAnim) }

    LaunchedEffect(viewModel) {
        ReadBookEvents.configChange.collect { change ->
            if (change == ReadConfigChange.PAGE_ANIM) {
                // Writing this state changes the remember key below and so forces a new delegate.
                pageAnim.intValue = viewModel.pageAnim
            }
        }
    }

    val delegate = remember(viewModel, scope, pageAnim.intValue) {
        createPageDelegate(pageAnim.intValue, viewModel, scope)
    }

    DisposableEffect(viewModel, delegate) {
        viewModel.pageDelegate = delegate
        onDispose {
            delegate.onDestroy()
            // The identity check leaves the slot alone if another delegate has replaced this one.
            if (viewModel.pageDelegate === delegate) {
                viewModel.pageDelegate = null
            }
        }
    }

    return delegate
}

fun createPageDelegate(
    pageAnim: Int,
    viewModel: ReadBookViewModelShared,
    scope: kotlinx.coroutines.CoroutineScope
): PageDelegateCompose {
    // Values 0 to 3 pick a specific animation; any other value, such as 7, falls back to no
    // animation.
    return when (pageAnim) {
        0 -> CoverPageDelegateCompose(viewModel, scope)
        1 -> SlidePageDelegateCompose(viewModel, scope)
        2 -> SimulationPageDelegateCompose(viewModel, scope)
        3 -> ScrollPageDelegateCompose(viewModel, scope)
        else -> NoAnimPageDelegateCompose(viewModel, scope)
    }
}
