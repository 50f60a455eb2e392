/*
 * Click handler that only stores the friend in shared state to ask for confirmation; nothing is
 * removed here.
 */
package gg.torvidor.client

import androidx.compose.runtime.MutableState

internal class FriendsTabRemoveAction(
    private val friend: Friend,
    private val confirmRemoveState: MutableState<Friend?>,
) : () -> Unit {
    override fun invoke() {
        confirmRemoveState.value = friend
    }
}
