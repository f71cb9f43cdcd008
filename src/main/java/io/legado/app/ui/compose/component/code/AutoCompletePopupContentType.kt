/*
 * Maps a list index to a content type, reading the item first.
 */
package io.legado.app.ui.compose.component.code

// Content type for the auto-complete list items; every item shares the same (null) type.
internal class AutoCompletePopupContentType(
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexing a List throws for an out-of-range index even though the value is discarded.
        items[index]
        return null
    }
}
