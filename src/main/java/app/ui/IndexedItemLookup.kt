/*
 * Applies transform to the list item at a given index.
 */
package app.ui

class IndexedItemLookup(private val transform: Any?.() -> Any?, private val items: List<Any?>) : Function1<Any?, Any?> {
    fun getItem(index: Int): Any? = transform(items.get(index))

    /**
     * Non-integer numbers are truncated, so 2.9 reads index 2.
     */
    override fun invoke(p1: Any?): Any? = getItem((p1 as Number).toInt())
}
