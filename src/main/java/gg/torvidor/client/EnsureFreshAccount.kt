/*
 * Suspends while MsAuth.ensureFresh handles the account, returning its result unchanged.
 */
package gg.torvidor.client

internal suspend fun ensureFreshAccount(account: Account): Account = MsAuth.ensureFresh(account)
