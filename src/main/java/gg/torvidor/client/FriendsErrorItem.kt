/*
 * Shows an ErrorBox for the shared error state, and nothing while it is null.
 */
package gg.torvidor.client

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class FriendsErrorItem(private val error: MutableState<String?>) {
    @Composable
    fun LazyItemScope.Content() {
        error.value?.let { ErrorBox(it) }
    }
}
