package app.ui

/** Passes the flag through unchanged. */
internal object EnabledPassThrough {
    /**
     * Declared suspend operator invoke so it can be used as a suspending function value.
     */
    suspend operator fun invoke(enabled: Boolean): Boolean = enabled
}
