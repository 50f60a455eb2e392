package gg.torvidor.client

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.friendItem(
    i: Int,
    items: List<Friend>,
    activity: LauncherActivity,
    confirmRemove: MutableState<Friend?>
) {
    // Throws if i is outside items.
    val friend = items[i]
    // The remove callback is kept per friend across recompositions.
    val onRemove: () -> Unit = remember(friend) {
        FriendsTabRemoveAction(friend, confirmRemove)
    }
    // FriendsTabRemoveAction runs only when the row calls this callback, not during composition.
    activity.FriendRow(
        friend = friend,
        actionContent = onRemove
    )
}
