/*
 * Maps a grid index to the content type of the cosmetic at that index.
 */
package gg.torvidor.client

internal class LockerItemContentType(private val contentType: (Cosmetic) -> Any?, private val items: List<Cosmetic>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
