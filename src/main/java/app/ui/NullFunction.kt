/*
 * A single shared function that ignores its argument and always returns null.
 */
package app.ui

object NullFunction : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}
