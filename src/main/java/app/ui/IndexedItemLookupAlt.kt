package app.ui

// Applies a per-item function to the item at a list index.
class IndexedItemLookupAlt(private val transform: Any?.() -> Any?, private val items: List<Any?>) : Function1<Any?, Any?> {
    fun getItem(index: Int): Any? = transform(items.get(index))

    /**
     * Throws on a non-Number argument or an index outside the list.
     */
    override fun invoke(p1: Any?): Any? = getItem((p1 as Number).toInt())
}
