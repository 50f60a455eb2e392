package gg.torvidor.client

internal object LockerTabDefaultContentType : (Cosmetic) -> Any? {
    /**
     * Returns null for every cosmetic, so no custom content type.
     */
    override fun invoke(cos: Cosmetic): Any? = null
}
