/*
 * Holds one profile; lastPlayed is 0 when not given.
 */
package gg.torvidor.client

data class Profile(
    val id: String,
    val name: String,
    val minecraftVersion: String?,
    val lastPlayed: Long = 0L,
)
