/*
 * Draws the screen for one navigation entry by matching the type of the route it holds and calling
 * that route's composable. Each screen gets the same entry, navigator and screen model store, so
 * it can read its own arguments, navigate onward and reach its models. The `when` has no `else`,
 * so the compiler requires a branch for every `AppRoute` subtype, and adding a route means adding
 * a branch here. Every branch ends in `true`, so the function always reports the entry as handled.
 */
package io.legado.app.ui.root

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

import io.legado.app.ui.association.LegadoDeepLinkHandler
import io.legado.app.ui.route.AboutRoute
import io.legado.app.ui.route.AudioPlayRoute
import io.legado.app.ui.route.BackupConfigRoute
import io.legado.app.ui.route.BookInfoEditRoute
import io.legado.app.ui.route.BookInfoRoute
import io.legado.app.ui.route.BookSourceDebugRoute
import io.legado.app.ui.route.BookSourceEditRoute
import io.legado.app.ui.route.BookSourceManageRoute
import io.legado.app.ui.route.BookmarkRoute
import io.legado.app.ui.route.BookshelfManageRoute
import io.legado.app.ui.route.CoverConfigRoute
import io.legado.app.ui.route.DictRuleRoute
import io.legado.app.ui.route.ExploreShowRoute
import io.legado.app.ui.route.ImportBookRoute
import io.legado.app.ui.route.MainRoute
import io.legado.app.ui.route.MangaReaderRoute
import io.legado.app.ui.route.MyConfigRoute
import io.legado.app.ui.route.OtherConfigRoute
import io.legado.app.ui.route.ReadRecordRoute
import io.legado.app.ui.route.ReadRssRoute
import io.legado.app.ui.route.ReaderRoute
import io.legado.app.ui.route.RemoteBookRoute
import io.legado.app.ui.route.ReplaceEditRoute
import io.legado.app.ui.route.ReplaceRuleRoute
import io.legado.app.ui.route.ReviewListRoute
import io.legado.app.ui.route.RuleSubRoute
import io.legado.app.ui.route.SearchContentRoute
import io.legado.app.ui.route.SearchRoute
import io.legado.app.ui.route.SourceFilterRuleRoute
import io.legado.app.ui.route.SourceToolboxRoute
import io.legado.app.ui.route.ThemeConfigRoute
import io.legado.app.ui.route.TocRoute
import io.legado.app.ui.route.TxtTocRuleRoute
import io.legado.app.ui.route.VideoPlayRoute
import io.legado.app.ui.route.WebViewRoute
import io.legado.app.ui.route.WelcomeConfigRoute

/**
 * The Boolean is the value of the `when` expression, and every branch yields `true`. Which screen
 * is called depends only on the route's type. If an entry's route changes type between
 * recompositions, the old screen leaves composition and the new one enters it.
 */
@Composable
internal fun RouteContent(
    entry: RouteEntry,
    navigator: AppNavigator,
    screenModelStore: ScreenModelStore,
): Boolean = when (val route = entry.route) {
    is AppRoute.Main -> {
        // Main content is skipped while a deep link import is pending.
        val pending by LegadoDeepLinkHandler.pending.collectAsState()
        // `collectAsState` subscribes to `pending`, so this branch recomposes whenever its value
        // changes. While it is non-null, `MainRoute` is not called and leaves composition, and
        // anything it only remembered is dropped. It is drawn again once `pending` returns to
        // null.
        if (pending == null) MainRoute(entry, navigator, screenModelStore)
        // `true` is returned even while nothing is drawn, so the caller treats a suppressed main
        // screen as handled.
        true
    }

    is AppRoute.BookSourceManage -> {
        // This is the pattern for almost every branch: the screen gets the whole entry and pulls
        // its own arguments from `entry.route`.
        BookSourceManageRoute(entry, navigator, screenModelStore)
        true
    }

    is AppRoute.SourceToolbox -> {
        SourceToolboxRoute(entry, navigator, screenModelStore)
        true
    }

    is AppRoute.BookSourceEdit -> {
        BookSourceEditRoute(entry, navigator, screenModelStore)
        true
    }

    is AppRoute.BookSourceDebug -> {
        BookSourceDebugRoute(entry, navigator, screenModelStore)
        true
    }

    is AppRoute.ExploreShow -> {
        // `ExploreShow` and `ExploreShowByUrl` lead to the same screen with identical arguments.
        // Any difference in behaviour must come from the route type or data inside `entry`.
        ExploreShowRoute(entry, navigator, screenModelStore)
        true
    }

    is AppRoute.ExploreShowByUrl -> {
        // This branch shares `ExploreShowRoute` with the one above it.
        ExploreShowRoute(entry, navigator, screenModelStore)
        true
    }

    is AppRoute.BookInfo -> {
        BookInfoRoute(entry, navigator, screenModelStore)
        true
    }

    is AppRoute.Toc -> {
        // `TocRoute` is the only screen called without `screenModelStore`, so it cannot reach
        // models through it.
        TocRoute(entry, navigator)
        true
    }

    is AppRoute.Search -> {
        SearchRoute(entry, navigator, screenModelStore)
        true
    }

    is AppRoute.SearchContent -> {
        SearchContentRoute(entry, navigator, screenModelStore)
        true
    }

    is AppRoute.BookInfoEdit -> {
        BookInfoEditRoute(entry, navigator, screenModelStore)
        true
    }

    is AppRoute.ImportBook -> {
        ImportBookRoute(entry, navigator, screenModelStore)
        true
    }

    is AppRoute.ReplaceRule -> {
        ReplaceRuleRoute(entry, navigator, screenModelStore)
        true
    }

    is AppRoute.ReplaceEdit -> {
        ReplaceEditRoute(entry, navigator, screenModelStore)
        true
    }

    is AppRoute.BookshelfManage -> {
        BookshelfManageRoute(entry, navigator, screenModelStore)
        true
    }

    is AppRoute.Bookmark -> {
        BookmarkRoute(entry, navigator, screenModelStore)
        true
    }

    is AppRoute.About -> {
        AboutRoute(entry, navigator, screenModelStore)
        true
    }

    is AppRoute.Reader -> {
        // Readers for text, audio, video and manga are separate route types, each matched to its
        // own screen. The choice among them must already be made when the route is built, since
        // matching here looks only at the type.
        ReaderRoute(entry, navigator, screenModelStore)
        true
    }

    is AppRoute.AudioPlay -> {
        AudioPlayRoute(entry, navigator, screenModelStore)
        true
    }

    is AppRoute.VideoPlay -> {
        VideoPlayRoute(entry, navigator, screenModelStore)
        true
    }

    is AppRoute.MangaReader -> {
        MangaReaderRoute(entry, navigator, screenModelStore)
        true
    }

    is AppRoute.SourceFilterRule -> {
        SourceFilterRuleRoute(entry, navigator, screenModelStore)
        true
    }

    is AppRoute.WebView -> {
        WebViewRoute(entry, navigator, screenModelStore)
        true
    }

    is AppRoute.ReviewList -> {
        ReviewListRoute(entry, navigator, screenModelStore)
        true
    }

    is AppRoute.RemoteBook -> {
        RemoteBookRoute(entry, navigator, screenModelStore)
        true
    }

    is AppRoute.DictRule -> {
        DictRuleRoute(entry, navigator, screenModelStore)
        true
    }

    is AppRoute.RuleSub -> {
        RuleSubRoute(entry, navigator, screenModelStore)
        true
    }

    is AppRoute.TxtTocRule -> {
        TxtTocRuleRoute(entry, navigator, screenModelStore)
        true
    }

    is AppRoute.ThemeConfig -> {
        ThemeConfigRoute(entry, navigator, screenModelStore)
        true
    }

    is AppRoute.CoverConfig -> {
        CoverConfigRoute(entry, navigator, screenModelStore)
        true
    }

    is AppRoute.BackupConfig -> {
        BackupConfigRoute(entry, navigator, screenModelStore)
        true
    }

    is AppRoute.ReadRecord -> {
        ReadRecordRoute(entry, navigator, screenModelStore)
        true
    }

    is AppRoute.MyConfig -> {
        MyConfigRoute(entry, navigator, screenModelStore)
        true
    }

    is AppRoute.ReadRss -> {
        ReadRssRoute(entry, navigator, screenModelStore)
        true
    }

    is AppRoute.OtherConfig -> {
        OtherConfigRoute(entry, navigator, screenModelStore)
        true
    }

    is AppRoute.WelcomeConfig -> {
        // This is the last branch. Any `AppRoute` subtype added later needs its own branch here
        // before the `when` compiles again.
        WelcomeConfigRoute(entry, navigator, screenModelStore)
        true
    }

}
