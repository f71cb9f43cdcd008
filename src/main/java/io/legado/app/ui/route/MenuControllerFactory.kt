/*
 * Function object that builds a ReadMenuController for a given reader screen model by delegating
 * to the platform provider, always passing the navigator supplied at construction.
 */
package io.legado.app.ui.route

import io.legado.app.ui.book.read.ReadMenuController
import io.legado.app.ui.book.read.ReaderPlatformProvider
import io.legado.app.ui.book.read.ReaderScreenModel
import io.legado.app.ui.root.AppNavigator

class MenuControllerFactory(private val provider: ReaderPlatformProvider, private val navigator: AppNavigator) : (ReaderScreenModel) -> ReadMenuController {
    
    override fun invoke(model: ReaderScreenModel): ReadMenuController =
        provider.createMenuController(navigator, model)
}
