/*
 * Adapts an item-to-key function into an index lookup over items.
 */
package gg.torvidor.client

internal class ItemKeyAt(val key: (Any?) -> Any, val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
