package gg.torvidor.client

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Same shape as LauncherActivityLambda12, but the scope sits third and the call goes to
 * onAlternateActionClick.
 */
@Suppress("ktlint:standard:no-wildcard-imports", "ktlint:standard:function-naming")
class LauncherActivityLambda17(
    private val state0: MutableState<*>, private val state1: MutableState<*>, private val scope: CoroutineScope,
    private val state2: MutableState<*>, private val function: Function1<Any?, Unit>, private val activity: LauncherActivity,
    private val state3: MutableState<*>, private val state4: MutableState<*>, private val state5: MutableState<*>,
) : () -> Unit {
    /**
     * This order must match onAlternateActionClick's parameter list, which differs from
     * onActionClick's.
     */
    override fun invoke(): Unit = LauncherActivity.onAlternateActionClick(
        state0, state1,
        scope, state2,
        function, activity,
        state3, state4,
        state5,
    )
}
