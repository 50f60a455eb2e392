package gg.torvidor.client

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Runs the action off the main thread, then reloads the friend list; failures end up in the error state.
internal suspend fun LauncherActivity.friendsTabAct(
    block: () -> Unit,
    errorState: MutableState<String?>
) {
    try {
        // Reload is skipped when block throws; a failed reload is caught and reported too.
        withContext(Dispatchers.IO) { block() }
        reloadFriends()
    } catch (e: Exception) {
        // An exception with a null message stores null in errorState.
        errorState.value = e.message
    }
}
