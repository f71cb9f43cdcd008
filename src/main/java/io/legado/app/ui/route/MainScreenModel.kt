/*
 * Holds the home, bookshelf and explore models that the main screen shares. It creates all three
 * eagerly and clears each one when it is cleared itself.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.mutableStateOf
import io.legado.app.ui.bookshelf.BookshelfViewModel
import io.legado.app.ui.main.explore.ExploreScreenModel
import io.legado.app.ui.main.home.HomeScreenModel
import io.legado.app.ui.root.ScreenModel

internal class MainScreenModel : ScreenModel {
    val homeScreenModel = HomeScreenModel()
    val bookshelfViewModel = BookshelfViewModel()
    val exploreScreenModel = ExploreScreenModel()
    val selectedTag = mutableStateOf("bookshelf")

    override fun onCleared() {
        homeScreenModel.onCleared()
        bookshelfViewModel.onCleared()
        exploreScreenModel.onCleared()
    }
}
