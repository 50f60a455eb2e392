/*
 * Returns null as the content type for any sent request.
 */
package gg.torvidor.client

internal object SentRequestContentType : (FriendRequest) -> Nothing? {
    override fun invoke(request: FriendRequest) = null
}
