/*
 * Sorts entries with integer keys by key, largest first: 5 before 2.
 */
package app.ui

class EntryKeyComparator : Comparator<Map.Entry<Int, Any>> {
    override fun compare(a: Map.Entry<Int, Any>, b: Map.Entry<Int, Any>): Int = b.key.compareTo(a.key)
}
