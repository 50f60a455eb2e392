/*
 * Renders the heading row of the friends list, showing a title and then a muted count of friends
 * whose status is anything other than "offline".
 */
package gg.torvidor.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class FriendsTabCountHeader(
    private val snapshot: FriendsSnapshot?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Alignment.Bottom lines the smaller count text up with the bottom edge of the title
        // rather than its centre.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Bottom,
        ) {
            ViewTitle("Friends")
            Spacer(Modifier.width(8.dp))
            Text(
                "${snapshot?.friends?.count { it.status != "offline" } ?: 0} online",
                color = Seer.muted,
                fontSize = 13.sp,
            )
        }
    }
}
