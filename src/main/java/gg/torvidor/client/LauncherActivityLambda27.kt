package gg.torvidor.client

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * account, profile and value are fixed at construction, while the eleven MutableState fields stay
 * live references.
 */
@Suppress("ktlint:standard:no-wildcard-imports", "ktlint:standard:function-naming")
class LauncherActivityLambda27(
    private val function: Function0<Unit>, private val account: Account?, private val state0: MutableState<*>,
    private val state1: MutableState<*>, private val activity: LauncherActivity, private val profile: Profile,
    private val value: String, private val scope: CoroutineScope,
    private val callback: Function1<Any?, Unit>,
    private val state2: MutableState<*>, private val state3: MutableState<*>, private val state4: MutableState<*>,
    private val state5: MutableState<*>, private val state6: MutableState<*>, private val state7: MutableState<*>,
    private val state8: MutableState<*>, private val state9: MutableState<*>, private val state10: MutableState<*>,
) : (LazyListScope) -> Unit {
    /**
     * The order follows accountListContent, not the field numbering: state0 and state1 come before
     * activity and profile, and listScope goes last.
     */
    override fun invoke(listScope: LazyListScope): Unit = LauncherActivity.accountListContent(
        function, account,
        state0, state1,
        activity, profile,
        value, scope,
        callback, state2,
        state3, state4,
        state5, state6,
        state7, state8,
        state9, state10, listScope,
    )
}
