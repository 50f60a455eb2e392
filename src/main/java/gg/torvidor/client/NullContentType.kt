package gg.torvidor.client

/**
 * Gives every item a null content type, so all items share one.
 */
internal object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
