/*
 * One option of an explore page (e.g. sort order or status): named choices as (text, value)
 * pairs, changed in place by ExploreOptionsRow. A single-select option holds [selectedValue], a
 * multi-select one [selectedValues].
 */
package io.legado.app.model.webBook

class ExploreOption(
    val name: String,
    val options: List<Pair<String, String>>,
    val multiSelect: Boolean = false,
    private val defaultValue: String? = if (multiSelect) null else options.firstOrNull()?.second,
) {
    var selectedValue: String? = defaultValue
    val selectedValues: MutableSet<String> = LinkedHashSet()

    /** Back to the default choice; true when that changed anything. */
    fun resetToDefault(): Boolean {
        val changed = selectedValue != defaultValue || selectedValues.isNotEmpty()
        selectedValue = defaultValue
        selectedValues.clear()
        return changed
    }
}
