/*
 * Adapts BookInfoActions into a plain callback bound to its onRefresh.
 */
package io.legado.app.ui.route

import io.legado.app.ui.book.info.BookInfoActions

internal fun refreshActionOf(actions: BookInfoActions): () -> Unit = actions::onRefresh
