/*
 * One friend's ids, name and status, with an optional server and avatar URL.
 */
package gg.torvidor.client

data class Friend(
    val userId: String,
    val name: String,
    val status: String,
    val server: String?,
    val avatarUrl: String?,
)
