/*
 * Draws the tab strip for the friends list and maps All, Online and Requests to the keys kept in
 * the shared tab state. Selecting a tab writes its key back to that state, which recomposes every
 * reader of it.
 */
package gg.torvidor.client

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class FriendsTabTabs(
    private val snapshot: FriendsSnapshot?,
    private val tabState: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val selectedTab = tabState.value
        val tabs = listOf(
            "friends" to "All",
            "online" to "Online",
            "requests" to "Requests",
        )
        SeerTabs(
            selectedTab,
            tabs,
            { tabState.value = it },
            Modifier.fillMaxWidth(),
            mapOf("requests" to (snapshot?.incoming?.size ?: 0)),
        )
        Spacer(Modifier.height(8.dp))
    }
}
