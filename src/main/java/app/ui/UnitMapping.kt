package app.ui

// Maps every item to null.
object UnitMapping : (Any?) -> Nothing? {
    /**
     * Ignores its argument; the Nothing? return type allows only null.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
