package gg.torvidor.client

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the states by reference, so a click reads their values at that moment, not the values at
 * construction.
 */
@Suppress("ktlint:standard:no-wildcard-imports", "ktlint:standard:function-naming")
class LauncherActivityLambda12(
    private val state0: MutableState<*>, private val state1: MutableState<*>, private val state2: MutableState<*>,
    private val scope: CoroutineScope, private val state3: MutableState<*>,
    private val function: Function1<Any?, Unit>, private val activity: LauncherActivity,
    private val state4: MutableState<*>, private val state5: MutableState<*>,
) : () -> Unit {
    /**
     * onActionClick takes its arguments by position, so this order must match its parameter list.
     */
    override fun invoke(): Unit = LauncherActivity.onActionClick(
        state0, state1,
        state2, scope,
        state3, function,
        activity, state4,
        state5,
    )
}
