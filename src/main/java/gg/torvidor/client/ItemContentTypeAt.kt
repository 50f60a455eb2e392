/*
 * Adapts an item-to-content-type function into an index lookup over items.
 */
package gg.torvidor.client

internal class ItemContentTypeAt(val contentType: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
