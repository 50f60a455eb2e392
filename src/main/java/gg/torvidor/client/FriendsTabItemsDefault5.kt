package gg.torvidor.client

/**
 * Gives every sent request a null content type, whatever the request.
 */
private object FriendsTabItemsDefault5 : (FriendRequest) -> Nothing? {
    override fun invoke(p1: FriendRequest) = null
}
