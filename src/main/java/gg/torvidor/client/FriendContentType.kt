/*
 * Gives every friend the same null content type, whatever the friend.
 */
package gg.torvidor.client

internal object FriendContentType : (Friend) -> Nothing? {
    override fun invoke(friend: Friend) = null
}
