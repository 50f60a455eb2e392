/*
 * Maps a list index to the content type of that sent request.
 */
package gg.torvidor.client

internal class SentRequestContentTypeAt(
    private val contentType: (FriendRequest) -> Nothing?,
    private val items: List<FriendRequest>
) : (Int) -> Nothing? {
    override fun invoke(i: Int) = contentType(items[i])
}
