/*
 * Submits the sign-in form by running the login call on the IO dispatcher, then passes the result
 * to onSignedIn. A two-factor signal switches the form into code entry, any other failure becomes
 * the shown error, and the busy flag is always cleared at the end.
 */
package gg.torvidor.client

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AuthScreenSubmit(
    private val onSignedIn: (Me) -> Unit,
    private val activity: LauncherActivity, private val emailState: MutableState<String>,
    private val passwordState: MutableState<String>, private val needCodeState: MutableState<Boolean>,
    private val codeState: MutableState<String>, private val errorState: MutableState<String?>,
    private val busyState: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            try {
                val me = withContext(Dispatchers.IO) {
                    activity.api.login(
                        emailState.value,
                        passwordState.value,
                        if (needCodeState.value) {
                            // All whitespace is removed from the code, so "123 456" is sent as
                            // "123456".
                            codeState.value.replace(
                                "\\s".toRegex(),
                                "",
                            )
                        } else {
                            null
                        },
                    )
                }
                onSignedIn(me)
            } catch (e: SeerApi.TwoFactorRequired) {
                // The first two-factor response only reveals the code field, with no error shown;
                // a later one means the code was rejected, so its message is shown.
                if (needCodeState.value) {
                    errorState.value = e.message
                }
                needCodeState.value = true
            } catch (e: Exception) {
                errorState.value = e.message ?: e.toString()
            }
        } finally {
            // Runs after success, after a caught failure, and after cancellation, so the form
            // never stays busy.
            busyState.value = false
        }
    }
}
