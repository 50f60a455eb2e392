/*
 * Account identity plus an access token, its expiry in milliseconds, and a refresh token.
 */
package gg.torvidor.client

data class Account(
    val name: String,
    val uuid: String,
    val mcAccessToken: String,
    val mcExpiresAtMs: Long,
    val msaRefreshToken: String,
)
