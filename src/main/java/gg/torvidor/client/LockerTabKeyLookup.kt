/*
 * Maps a grid index to the key of the item there.
 */
package gg.torvidor.client

internal class LockerTabKeyLookup(
    private val key: (Cosmetic) -> Any,
    private val items: List<Cosmetic>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
