package io.legado.app.ui.root

import io.legado.app.ui.association.LegadoDeepLinkHandler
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
        val file = File.createTempFile("book sources", ".json").apply { writeText("[]"); deleteOnExit() }
        val collector = launch { collectLaunchRequests(AppNavigator(), DesktopPlatformCapabilities()) }
        LaunchRequestBus.send(LaunchRequest.fromArg(file.path))
        val pending = withTimeout(2000) { LegadoDeepLinkHandler.pending.filterNotNull().first() }
        collector.cancel()
        assertEquals("auto", pending.kind)
        assertEquals("[]", readImportPayload(pending.src))
        LegadoDeepLinkHandler.done(pending)
    }
}
