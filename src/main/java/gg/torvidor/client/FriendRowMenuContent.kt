/*
 * Fills a friend row's menu with one destructive "Remove friend" item that has a trash icon.
 */
package gg.torvidor.client

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class FriendRowMenuContent(
    private val onRemove: () -> Unit,
    private val openState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        SeerMenuItem(
            "Remove friend",
            {
                // The menu is closed before onRemove runs, so the open flag is already cleared
                // whatever onRemove does.
                openState.value = false
                onRemove()
            },
            "trash",
            destructive = true,
        )
    }
}
