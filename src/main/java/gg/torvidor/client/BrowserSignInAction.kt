/*
 * Packs the state holders, coroutine scope, link callback and activity for browser sign-in into a
 * no-argument function object, and each invoke forwards them unchanged to
 * LauncherActivity.signInWithBrowser.
 */
package gg.torvidor.client

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * The fields keep the MutableState objects themselves, so signInWithBrowser reads and writes their
 * current values on each call.
 */
class BrowserSignInAction(
    private val errorState: MutableState<String?>, private val statusState: MutableState<String?>, private val busyState: MutableState<Boolean>,
    private val scope: CoroutineScope, private val requestState: MutableState<MsAuth.AuthRequest?>,
    private val onLinked: (Account) -> Unit, private val activity: LauncherActivity,
    private val clientState: MutableState<MicrosoftWebViewClient?>, private val loadingState: MutableState<Boolean>,
) : () -> Unit {
    /**
     * signInWithBrowser takes its arguments by position, so this order must match its parameter list.
     */
    override fun invoke(): Unit = LauncherActivity.signInWithBrowser(
        errorState, statusState,
        busyState, scope,
        requestState, onLinked,
        activity, clientState,
        loadingState,
    )
}
