/*
 * Returns the battery level from the platform provider on each invoke.
 */
package io.legado.app.ui.route

import io.legado.app.ui.book.read.ReaderPlatformProvider

class BatteryLevelProvider(private val provider: ReaderPlatformProvider) : () -> Int {
    
    override fun invoke(): Int = provider.getBatteryLevel()
}
