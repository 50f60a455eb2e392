/*
 * Friend request record holding the request id plus a user id and name.
 */
package gg.torvidor.client

data class FriendRequest(val id: String, val userId: String, val name: String)
