package gg.torvidor.client

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Same shape as BrowserSignInAction, but the scope sits third and the call goes to
 * signInWithDeviceCode.
 */
class DeviceCodeSignInAction(
    private val errorState: MutableState<String?>, private val statusState: MutableState<String?>, private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>, private val onLinked: (Account) -> Unit, private val activity: LauncherActivity,
    private val deviceCodeState: MutableState<MsAuth.DeviceCode?>, private val requestState: MutableState<MsAuth.AuthRequest?>,
    private val clientState: MutableState<MicrosoftWebViewClient?>,
) : () -> Unit {
    /**
     * This order must match signInWithDeviceCode's parameter list, which differs from
     * signInWithBrowser's.
     */
    override fun invoke(): Unit = LauncherActivity.signInWithDeviceCode(
        errorState, statusState,
        scope, busyState,
        onLinked, activity,
        deviceCodeState, requestState,
        clientState,
    )
}
