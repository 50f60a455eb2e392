/*
 * Returns null as the content type for any incoming request.
 */
package gg.torvidor.client

internal object IncomingRequestContentType : (FriendRequest) -> Nothing? {
    override fun invoke(request: FriendRequest) = null
}
