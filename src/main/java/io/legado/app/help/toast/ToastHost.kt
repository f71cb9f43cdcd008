/*
 * Draws DesktopToaster's message list as a stack of rounded dark labels near the bottom of the
 * window. The host collects the toaster's StateFlow, so it recomposes each time a toast is added
 * or removed on its timer. An empty list draws nothing at all.
 */
package io.legado.app.help.toast

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup

/**
 * Draws the current toasts at the bottom centre; put it last in a window-filling Box. They go in a
 * popup, opened with the first toast, so they show above the dialogs and welcome image already open.
 */
@Composable
fun ToastHost(modifier: Modifier = Modifier) {
    val toasts by DesktopToaster.toasts.collectAsState()
    // Returning before the Box leaves the Popup out of composition, so the popup closes once the
    // last toast expires.
    if (toasts.isEmpty()) return
    Box(modifier.fillMaxSize()) {
        // IntOffset is in pixels, so the 48 dp lift is converted with the current density; at
        // density 2 the popup sits 96 px above the bottom edge.
        Popup(Alignment.BottomCenter, IntOffset(0, -with(LocalDensity.current) { 48.dp.roundToPx() })) {
            // The toaster appends new toasts, so the newest shows at the bottom of the stack, 8 dp
            // below the one before it.
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                toasts.forEach { t ->
                    BasicText(
                        t.text,
                        Modifier.widthIn(max = 480.dp)
                            .background(Color(0xE0303030), RoundedCornerShape(18.dp))
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        style = TextStyle(color = Color.White, fontSize = 14.sp, textAlign = TextAlign.Center),
                    )
                }
            }
        }
    }
}
