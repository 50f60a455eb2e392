package gg.torvidor.client

/**
 * Gives every item a null key, so no item has its own key.
 */
internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
