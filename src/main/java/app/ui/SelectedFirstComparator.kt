/*
 * Orders action items by whether their key is in the selected set; since false compares below
 * true, unselected items sort first in ascending order.
 */
package app.ui

class SelectedFirstComparator(
    private val selected: Set<String>
) : Comparator<ActionItem> {
    override fun compare(a: ActionItem, b: ActionItem): Int =
        compareValues(selected.contains(ActionItemExtractor.keyOf(a)), selected.contains(ActionItemExtractor.keyOf(b)))

}
