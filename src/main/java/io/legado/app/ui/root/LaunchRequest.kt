/*
 * Files and links handed to the program (command line, links opened inside it) on their way to the
 * matching import.
 */
package io.legado.app.ui.root

import io.legado.app.ui.association.LegadoDeepLinkHandler
import io.legado.app.ui.dispatchFileAssociation
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import java.io.File

/** [uri] is a URL, or a file: URI for a local file. */
data class LaunchRequest(val uri: String) {
    companion object {
        /** A command-line argument: a URL as it is, anything else a file path. */
        fun fromArg(arg: String): LaunchRequest =
            if (Regex("^[a-zA-Z][a-zA-Z0-9+.-]+:").containsMatchIn(arg)) LaunchRequest(arg)
            else LaunchRequest(File(arg).absoluteFile.toURI().toString())
    }
}

/** Holds requests until the root collects them, each delivered once. */
object LaunchRequestBus {
    private val channel = Channel<LaunchRequest>(Channel.UNLIMITED)
    val requests: Flow<LaunchRequest> = channel.receiveAsFlow()

    fun send(request: LaunchRequest) {
        channel.trySend(request)
    }
}

/** Files and program links go to their import; any other link opens outside the program. */
suspend fun handleLaunchRequest(request: LaunchRequest, navigator: AppNavigator, capabilities: PlatformCapabilities) {
    val uri = request.uri
    val handled = if (uri.startsWith("file:", ignoreCase = true)) dispatchFileAssociation(uri)
    else LegadoDeepLinkHandler.handle(uri)
    if (!handled) capabilities.openExternalUrl(uri)
}
