/*
 * Routes each emitted launch request through handleLaunchRequest, reusing the navigator and
 * capabilities fixed at construction.
 */
package io.legado.app.ui.root

import kotlinx.coroutines.flow.FlowCollector

internal class LaunchRequestCollector(
    private val navigator: AppNavigator,
    private val capabilities: PlatformCapabilities,
) : FlowCollector<LaunchRequest> {
    override suspend fun emit(value: LaunchRequest) {
        handleLaunchRequest(value, navigator, capabilities)
    }
}
