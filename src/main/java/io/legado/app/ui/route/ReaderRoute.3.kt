/*
 * Private helpers that the reader route binds to its dialog and menu callbacks. Most first call
 * clearDialogEvent on the ReaderScreenModel and then act, either directly or by launching work in
 * the given CoroutineScope. Some change shared state in place, such as the book's config or the
 * view model's charset. Others push a route on the AppNavigator.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.MutableState
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.data.entities.BookSource
import io.legado.app.data.entities.ReplaceRule
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.help.toast.Toasters
import io.legado.app.model.CacheBookShared
import io.legado.app.ui.book.read.EffectiveReplacesScreenModel
import io.legado.app.ui.book.read.EffectiveReplacesUiEvent
import io.legado.app.ui.book.read.ReadAloudControls
import io.legado.app.ui.book.read.ReaderScreenModel
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.AppRoute
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The check uses reference identity, so only the exact chineseConvert instance held by
 * replacesModel opens the converter dialog. Only the editor path calls clearDialogEvent.
 */
private fun onReplaceRuleSelected(
    replacesModel: EffectiveReplacesScreenModel,
    navigator: AppNavigator,
    screenModel: ReaderScreenModel,
    showChineseConverter: MutableState<Boolean>,
    rule: ReplaceRule,
) {
    // The Chinese conversion rule has its own dialog instead of the rule editor
    if (rule === replacesModel.chineseConvert) {
        showChineseConverter.value = true
    } else {
        navigator.push(AppRoute.ReplaceEdit(rule.id), "replace_edit")
        screenModel.clearDialogEvent()
    }
}

/**
 * The Int argument is not read, so every call dispatches Init.
 */
private fun dispatchReplacesInit(replacesModel: EffectiveReplacesScreenModel, unused: Int) {
    replacesModel.dispatch(EffectiveReplacesUiEvent.Init)
}

private fun setReadAloudTimer(controls: ReadAloudControls, minutes: Int) {
    controls.setTimer(minutes)
}

/**
 * toInt truncates toward zero. For example, 1.5 becomes 15 - 5 = 10 and 0.45 becomes 4 - 5 = -1.
 */
private fun setReadAloudSpeechRate(controls: ReadAloudControls, rate: Float) {
    // Slider value is scaled to the engine's rate steps
    controls.setSpeechRate((rate * 10.0f).toInt() - 5)
}

private fun setReadAloudFollowSys(controls: ReadAloudControls, followSys: Boolean) {
    controls.setFollowSys(followSys)
}

/**
 * The dialog event is cleared before the chapter opens at the given position.
 */
private fun openChapterAt(screenModel: ReaderScreenModel, index: Int, pos: Int) {
    screenModel.clearDialogEvent()
    screenModel.openChapter(index, pos)
}

private fun loadTocBook(screenModel: ReaderScreenModel, tocBook: Book, unused: String) {
    screenModel.viewModel.loadChapterList(tocBook)
}

/**
 * This does the same as switchBookSourceFromSearch: it clears the dialog and then hands the new
 * source, book and table of contents to changeTo.
 */
private fun switchBookSource(
    screenModel: ReaderScreenModel,
    source: BookSource,
    newBook: Book,
    toc: List<BookChapter>,
) {
    screenModel.clearDialogEvent()
    screenModel.changeTo(source, newBook, toc)
}

private fun openBookSourceEdit(navigator: AppNavigator, origin: String) {
    navigator.push(AppRoute.BookSourceEdit(origin), "book_source_edit")
}

private fun cacheChapterContent(
    screenModel: ReaderScreenModel,
    scope: CoroutineScope,
    book: Book,
    chapter: BookChapter,
    content: String,
) {
    screenModel.clearDialogEvent()
    // The content update runs after this function returns, so the dialog is already cleared when
    // it happens.
    scope.launch {
        updateChapterContent(screenModel, book, chapter, content)
    }
}

private fun switchBookSourceFromSearch(
    screenModel: ReaderScreenModel,
    source: BookSource,
    newBook: Book,
    toc: List<BookChapter>,
) {
    screenModel.clearDialogEvent()
    screenModel.changeTo(source, newBook, toc)
}

private fun openBookSourceEditFromSearch(navigator: AppNavigator, origin: String) {
    navigator.push(AppRoute.BookSourceEdit(origin), "book_source_edit")
}

private fun applyImageStyle(
    screenModel: ReaderScreenModel,
    book: Book,
    scope: CoroutineScope,
    imageStyle: String,
) {
    screenModel.clearDialogEvent()
    // The style is written into the book config before the reload is launched, so the reload reads
    // the new value.
    book.config.imageStyle = imageStyle
    scope.launch {
        reloadImageStyle(screenModel, book)
    }
}

private fun cacheBookRange(
    screenModel: ReaderScreenModel,
    book: Book,
    scope: CoroutineScope,
    start: Int,
    end: Int,
) {
    screenModel.clearDialogEvent()
    // A missing source and a failing getOrCreate both give a null cacheBook and a failure toast.
    val bookSource = screenModel.viewModel.bookSource.value
    val cacheBook = bookSource?.let { source ->
        runCatching { CacheBookShared.getOrCreate(source, book) }.getOrNull()
    }
    if (cacheBook == null) {
        Toasters.get().toast("离线缓存启动失败: 书源不可用")
        return
    }
    // Inputs are 1-based chapter numbers, converted to 0-based indices
    val startIndex = (start.coerceAtLeast(1) - 1)
    val endIndex = (end.coerceAtLeast(0) - 1).coerceAtMost(book.lastChapterIndex)
    if (startIndex > endIndex) {
        Toasters.get().toast("离线缓存章节范围无效")
        return
    }
    // Chapters are queued before the process job starts on the IO dispatcher, so the job sees
    // them.
    cacheBook.addDownload(startIndex, endIndex)
    scope.launch(ioDispatcher) {
        CacheBookShared.startProcessJob()
    }
}

/**
 * Only the charset field is set here; no reload is triggered.
 */
private fun setCharset(screenModel: ReaderScreenModel, charset: String) {
    screenModel.clearDialogEvent()
    screenModel.viewModel.charset = charset
}
