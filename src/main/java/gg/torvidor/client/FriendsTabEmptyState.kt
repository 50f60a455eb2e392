/*
 * Shows the placeholder item for a friends list with nothing to display. It picks an illustration
 * and a message from three inputs: the current search text, the selected tab, and whether the
 * snapshot holds any friends at all. Both states are read during composition, so a change to
 * either one recomposes the item with a new message.
 */
package gg.torvidor.client

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class FriendsTabEmptyState(
    private val snapshot: FriendsSnapshot,
    private val queryState: MutableState<String>,
    private val tabState: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val shownQuery = queryState.value
        Column(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The illustration appears only when the user has no friends at all and no search is
            // active; a query of only spaces counts as no search.
            if (snapshot.friends.isEmpty() && shownQuery.isBlank()) {
                Image(
                    painter = painterResource(R.drawable.art_empty_friends),
                    contentDescription = null,
                    Modifier
                        .size(144.dp)
                        .clip(Seer.card),
                    contentScale = ContentScale.Crop
                )
                Spacer(Modifier.height(16.dp))
            }
            // Order matters here: an active search wins over the tab, so the query "bo" on the
            // online tab gives the search message. The online message needs a non-empty friend
            // list, so with zero friends every tab falls through to the add-friends hint.
            val message = when {
                shownQuery.isNotBlank() -> "No friends match that search."
                tabState.value == "online" && snapshot.friends.isNotEmpty() ->
                    "Nobody is online right now"
                else -> "Nobody here yet. Add your friends by their Seer username."
            }
            Text(message, color = Seer.muted, fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}
