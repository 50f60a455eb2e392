/*
 * Draws the incoming request at index i as a row titled with the requester's name. The row's
 * action slot composes friendWantsContent with this scope, activity, request and error state.
 */
package gg.torvidor.client

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.incomingRequestItem(
    i: Int,
    items: List<FriendRequest>,
    activity: LauncherActivity,
    coroutineScope: CoroutineScope,
    errorState: MutableState<String?>
) {
    // An index outside the list throws here, before any row is drawn.
    val request = items[i]
    activity.RequestRow(
        title = request.name,
        subtitle = "Wants to be friends",
        actionContent = {
            friendWantsContent(coroutineScope, activity, request, errorState)
        }
    )
}
