/*
 * Adapts BookInfoActions into a plain callback bound to its onRefresh.
 */
package io.legado.app.ui.route

internal fun refreshActionOf(actions: BookInfoActions): () -> Unit = actions::onRefresh
