/*
 * Maps a list index to the content type of that friend.
 */
package gg.torvidor.client

internal class FriendContentTypeAt(
    private val contentType: (Friend) -> Nothing?,
    private val items: List<Friend>
) : (Int) -> Nothing? {
    override fun invoke(i: Int) = contentType(items[i])
}
