package app.ui

/** Touches the item at the index and returns null */
class ListItemLookup(private val list: List<Any?>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        // A bad index throws here; the item itself is discarded.
        list[p1]
        return null
    }
}
