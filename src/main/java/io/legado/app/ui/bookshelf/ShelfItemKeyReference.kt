/*
 * Stores shelfItemKey as one shared function value of type (Any) -> Any.
 */
package io.legado.app.ui.bookshelf

private val ShelfItemKeyReference: (Any) -> Any = ::shelfItemKey
