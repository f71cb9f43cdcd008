/*
 * Renders whichever source UI request arrived most recently on the event bus, keeping it in
 * Compose state until its branch finishes. A verification code is shown directly as a dialog, and
 * its answer is passed back through SourceVerificationHelpShared under the source key. Login and
 * source-variable requests run once as effects that open other screens. Every branch sets the
 * current request back to null when it is done, so the host shows nothing until the next event.
 */
package io.legado.app.ui.book.source

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import io.legado.app.data.entities.BookSource
import io.legado.app.data.entities.SourceUiRequest
import io.legado.app.help.IntentData
import io.legado.app.help.showSourceLogin
import io.legado.app.help.source.SourceVerificationHelpShared
import io.legado.app.ui.root.AppNavigatorProviders
import io.legado.app.ui.root.AppOverlay
import io.legado.app.ui.root.encodeSourceVariableOverlayPayload
import io.legado.app.utils.FlowBus

/**
 * Bridges UI requests (sent via FlowBus) to the Compose layer. When code
 * needs to show a login, verification, or variable dialog it emits a
 * [SourceUiRequest] on the "sourceUiRequest" event bus; this host collects
 * those events and renders the appropriate Compose UI.
 */
@Composable
fun SourceUiEventBridgeHost() {
    // Remembered so it survives recomposition; a new event replaces any request that has not been
    // handled yet.
    var currentRequest by remember { mutableStateOf<SourceUiRequest?>(null) }

    // The Unit key starts the collector once and keeps it running across recompositions instead of
    // restarting it.
    LaunchedEffect(Unit) {
        FlowBus.with<Any>("sourceUiRequest").collect { event ->
            if (event is SourceUiRequest) {
                currentRequest = event
            }
        }
    }

    // With no pending request the host draws nothing.
    val request = currentRequest ?: return

    if (request is SourceUiRequest.VerificationCode) {
        val key = request.source.key
        // Both callbacks store a result before notifying, so whoever wakes on the notification
        // finds a value; the dismiss path keeps any code that was already stored.
        VerificationCodeDialog(
            url = request.url,
            source = request.source,
            onConfirm = { code: String ->
                SourceVerificationHelpShared.setResult(key, code)
                SourceVerificationHelpShared.notifyResultArrived(key)
                currentRequest = null
            },
            onDismiss = {
                // Only fill in an empty result if none has arrived yet
                if (SourceVerificationHelpShared.getResult(key) == null) {
                    SourceVerificationHelpShared.setResult(key, "")
                }
                SourceVerificationHelpShared.notifyResultArrived(key)
                currentRequest = null
            }
        )
        return
    }

    if (request is SourceUiRequest.Login) {
        // Keyed on the request, so the login screen opens once for each distinct request rather
        // than on every recomposition.
        LaunchedEffect(request) {
            showSourceLogin(
                request.source.key,
                request.source,
                IntentData.book,
                IntentData.chapter
            )
            currentRequest = null
        }
        return
    }

    // The remaining requests only apply to book sources
    val src = request.source as? BookSource ?: run {
        // Clearing here drops requests whose source is not a BookSource, so they are not shown.
        currentRequest = null
        return
    }

    // Login and VerificationCode returned earlier, so their branch here does nothing.
    when (request) {
        is SourceUiRequest.SourceVariable -> {
            LaunchedEffect(request) {
                // The encoded source goes into the overlay payload so the variable dialog can tell
                // which source it edits.
                AppNavigatorProviders.get().showOverlay(
                    AppOverlay.Dialog(
                        "sourceVariable",
                        encodeSourceVariableOverlayPayload(src)
                    )
                )
                currentRequest = null
            }
        }

        is SourceUiRequest.Login, is SourceUiRequest.VerificationCode -> Unit
    }
}
