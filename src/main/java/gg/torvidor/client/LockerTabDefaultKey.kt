package gg.torvidor.client

internal object LockerTabDefaultKey : (Cosmetic) -> Any? {
    /**
     * Returns null for every cosmetic, so no custom key.
     */
    override fun invoke(cos: Cosmetic): Any? = null
}
