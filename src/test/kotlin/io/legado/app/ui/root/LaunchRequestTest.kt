/*
 * Checks that a file path given at launch flows through LaunchRequestBus into a pending deep-link
 * import. Also checks that a script calling java.openUrl opens a confirmation overlay instead of
 * the link itself.
 */
package io.legado.app.ui.root

import io.legado.app.data.entities.BookSource
import io.legado.app.help.IntentData
import io.legado.app.model.analyzeRule.AnalyzeRule
import io.legado.app.ui.association.LegadoDeepLinkHandler
import io.legado.app.ui.association.OpenUrlConfirmPayload
import io.legado.app.ui.root.desktop.DesktopPlatformCapabilities
import io.legado.app.ui.readImportPayload
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals

class LaunchRequestTest {
    @Test
    fun fileGivenAtStartReachesItsImport() = runBlocking {
        // The name contains a space, and the content is an empty JSON array, which
        // readImportPayload must return unchanged.
        val file = File.createTempFile("book sources", ".json").apply { writeText("[]"); deleteOnExit() }
        val collector = launch { collectLaunchRequests(AppNavigator(), DesktopPlatformCapabilities()) }
        LaunchRequestBus.send(LaunchRequest.fromArg(file.path))
        val pending = withTimeout(2000) { LegadoDeepLinkHandler.pending.filterNotNull().first() }
        collector.cancel()
        assertEquals("auto", pending.kind)
        assertEquals("[]", readImportPayload(pending.src))
        // Marks the pending import as handled.
        LegadoDeepLinkHandler.done(pending)
    }

    @Test
    fun linkOpenedByASourceAsksFirst() {
        val navigator = AppNavigator().also { AppNavigatorProviders.register(it) }
        AnalyzeRule(source = BookSource(bookSourceUrl = "http://localhost:1", bookSourceName = "S")).evalJS("java.openUrl('http://localhost:1/a')")
        // The overlay is expected to exist as soon as evalJS returns. Its payload is resolved
        // through IntentData.get to the confirmation data holding the URL.
        val overlay = navigator.overlays.value.single()
        assertEquals("openUrlConfirm", overlay.kind)
        assertEquals("http://localhost:1/a", (IntentData.get(overlay.payload) as OpenUrlConfirmPayload).url)
    }
}
