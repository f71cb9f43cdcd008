/*
 * Lets platform code hook into the reader, receiving the reader screen model with each callback.
 * Most callbacks default to doing nothing, and readAloudControls returns null unless overridden,
 * so an implementation must supply only getBatteryLevel and createMenuController, which builds the
 * menu controller from the navigator and screen model.
 */
package io.legado.app.ui.book.read

import io.legado.app.model.ReadBookShared
import io.legado.app.ui.root.AppNavigator

interface ReaderPlatformProvider {
    fun onEnter(screenModel: ReaderScreenModel) = Unit
    fun onExit(screenModel: ReaderScreenModel) = Unit
    fun onKeepLightChange(screenModel: ReaderScreenModel) = Unit
    fun onTextSelected(
        screenModel: ReaderScreenModel,
        text: String,
        anchorX: Float,
        anchorY: Float,
    ) = Unit
    fun onTextSelectionDismissed(screenModel: ReaderScreenModel) = Unit
    fun dismissTextActionMenu(screenModel: ReaderScreenModel) = Unit
    fun onImageLongPress(
        screenModel: ReaderScreenModel,
        src: String,
        x: Float,
        y: Float,
    ) = Unit
    fun autoPageStop(screenModel: ReaderScreenModel) = Unit
    fun upTtsSpeechRate(screenModel: ReaderScreenModel) = Unit
    fun getBatteryLevel(): Int
    fun readAloudControls(
        @Suppress("UNUSED_PARAMETER") navigator: AppNavigator,
        @Suppress("UNUSED_PARAMETER") screenModel: ReaderScreenModel,
    ): ReadAloudControls? = null
    fun createReadBook(): ReadBookShared = ReadBookShared()
    /** Runs while the reader shows, following the read-aloud and auto-page engines. */
    suspend fun observeReadAloud(screenModel: ReaderScreenModel) = Unit
    suspend fun observeAutoPage(screenModel: ReaderScreenModel) = Unit
    fun createMenuController(
        navigator: AppNavigator,
        screenModel: ReaderScreenModel,
    ): ReadMenuController
}
