/*
 * Turns the friends list's inputs into a (LazyListScope) -> Unit object. Each call passes the
 * snapshot fixed at construction, the live MutableState holders, the scope, the activity and the
 * list scope to LauncherActivity.friendsListContent.
 */
package gg.torvidor.client

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class FriendsListContent(
    private val snapshot: FriendsSnapshot, private val tabState: MutableState<String>, private val queryState: MutableState<String>,
    private val nameState: MutableState<String>, private val addingState: MutableState<Boolean>, private val msgState: MutableState<String?>,
    private val scope: CoroutineScope, private val activity: LauncherActivity, private val errorState: MutableState<String?>,
    private val confirmRemoveState: MutableState<Friend?>, private val loadedState: MutableState<Boolean>, private val addErrorState: MutableState<String?>,
) : (LazyListScope) -> Unit {
    /**
     * The argument order must match friendsListContent's parameters, with listScope last. A newer
     * FriendsSnapshot needs a new instance.
     */
    override fun invoke(listScope: LazyListScope): Unit = LauncherActivity.friendsListContent(
        snapshot, tabState,
        queryState, nameState, addingState,
        msgState, scope, activity,
        errorState, confirmRemoveState, loadedState, addErrorState, listScope,
    )
}
