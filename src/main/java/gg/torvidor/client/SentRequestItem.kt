/*
 * Draws the sent request at index i as a row titled with the recipient's name. The row's action
 * slot composes friendRequestSentContent with this scope, activity, request and error state.
 */
package gg.torvidor.client

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.sentRequestItem(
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
        subtitle = "Request sent",
        actionContent = {
            friendRequestSentContent(coroutineScope, activity, request, errorState)
        }
    )
}
