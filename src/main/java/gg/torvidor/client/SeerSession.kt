/*
 * Immutable Seer token pair plus expiry value, stored by Store's encrypted preferences.
 */
package gg.torvidor.client

data class SeerSession(
    val accessToken: String,
    val refreshToken: String,
    val expiresAtSec: Long,
)
