/*
 * Groups friends with incoming and outgoing friend requests in one value.
 */
package gg.torvidor.client

data class FriendsSnapshot(val friends: List<Friend>, val incoming: List<FriendRequest>, val outgoing: List<FriendRequest>)
