/*
 * Maps a list index to the key of that incoming request.
 */
package gg.torvidor.client

internal class IncomingRequestKeyAt(
    private val key: (FriendRequest) -> String,
    private val items: List<FriendRequest>
) : (Int) -> String {
    override fun invoke(i: Int) = key(items[i])
}
