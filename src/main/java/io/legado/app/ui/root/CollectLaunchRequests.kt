/*
 * Feeds every LaunchRequestBus request, in emission order, to a LaunchRequestCollector for this
 * navigator.
 */
package io.legado.app.ui.root

internal suspend fun collectLaunchRequests(
    navigator: AppNavigator,
    capabilities: PlatformCapabilities,
) {
    LaunchRequestBus.requests.collect(LaunchRequestCollector(navigator, capabilities))
}
