package gg.torvidor.client

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * The snapshot is fixed at construction, while the MutableState fields are passed on as live
 * references.
 */
@Suppress("ktlint:standard:no-wildcard-imports", "ktlint:standard:function-naming")
class LauncherActivityLambda20(
    private val snapshot: FriendsSnapshot, private val state0: MutableState<*>, private val state1: MutableState<*>,
    private val state2: MutableState<*>, private val state3: MutableState<*>, private val state4: MutableState<*>,
    private val scope: CoroutineScope, private val activity: LauncherActivity, private val state5: MutableState<*>,
    private val state6: MutableState<*>, private val state7: MutableState<*>, private val state8: MutableState<*>,
) : (LazyListScope) -> Unit {
    /**
     * The LazyListScope received at invocation goes last, after every captured value.
     */
    override fun invoke(listScope: LazyListScope): Unit = LauncherActivity.friendsListContent(
        snapshot, state0,
        state1, state2, state3,
        state4, scope, activity,
        state5, state6, state7, state8, listScope,
    )
}
