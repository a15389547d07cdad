/*
 * Binds one Int to a callback, yielding a no-argument action.
 */
package app.ui

class IntCallbackAction(private val callback: (Int) -> Unit, private val value: Int) : () -> Unit {
    override fun invoke() = callback(value)
}
