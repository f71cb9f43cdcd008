/*
 * Stores shelfItemType as one shared function value of type (Any) -> Any.
 */
package io.legado.app.ui.bookshelf

private val ShelfItemTypeReference: (Any) -> Any = ::shelfItemType
