package app.ui

// Applies the transform to the list element at the given index.
class IndexedListMapper(
    private val transform: (Any?) -> Any?,
    private val list: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside 0 until list.size throws IndexOutOfBoundsException before transform runs.
     */
    override fun invoke(p1: Int): Any? = transform(list[p1])
}
