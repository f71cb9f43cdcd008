/*
 * Forwards a single launch request, with its navigator and capabilities, to handleLaunchRequest.
 */
package io.legado.app.ui.root

private suspend fun dispatchLaunchRequest(
    request: LaunchRequest,
    navigator: AppNavigator,
    capabilities: PlatformCapabilities,
) {
    handleLaunchRequest(request, navigator, capabilities)
}
