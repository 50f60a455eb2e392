/*
 * Maps a list index to the key of that friend.
 */
package gg.torvidor.client

internal class FriendKeyAt(
    private val key: (Friend) -> String,
    private val items: List<Friend>
) : (Int) -> String {
    override fun invoke(i: Int) = key(items[i])
}
