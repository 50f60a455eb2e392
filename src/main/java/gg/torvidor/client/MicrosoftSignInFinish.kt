/*
 * Completes a Microsoft sign-in from a redirect code: completeMicrosoftLogin runs on the IO
 * dispatcher, then the account is saved and passed to onLinked, or the failure's message lands in
 * errorState.
 */
package gg.torvidor.client

import android.util.Log

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun LauncherActivity.finishMicrosoftSignIn(
    code: String,
    req: MsAuth.AuthRequest,
    errorState: MutableState<String?>,
    statusState: MutableState<String?>,
    busyState: MutableState<Boolean>,
    onLinked: (Account) -> Unit,
) {
    try {
        val account = withContext(Dispatchers.IO) { completeMicrosoftLogin(code, req) }
        store.saveAccount(account)
        onLinked(account)
    } catch (e: Exception) {
        Log.w("Seer", "Microsoft sign-in failed", e)
        errorState.value = e.message ?: e.toString()
    } finally {
        // Cleared on success and failure alike, so the screen does not stay busy after either
        // outcome.
        statusState.value = null
        busyState.value = false
    }
}
