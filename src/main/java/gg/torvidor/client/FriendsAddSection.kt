/*
 * Renders an add-friend card with a username field and a send button, backed by four caller-owned
 * MutableState holders. Pressing the button clears both messages, sets adding, then runs addFriend
 * off the main thread in the given scope. The outcome lands in msg or error, and adding is reset
 * either way. Success also empties the field and asks the activity to reload its friends.
 */
package gg.torvidor.client

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FriendsAddSection(
    private val scope: CoroutineScope,
    private val activity: LauncherActivity,
    private val name: MutableState<String>,
    private val adding: MutableState<Boolean>,
    private val msg: MutableState<String?>,
    private val error: MutableState<String?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Column(
            Modifier.fillMaxWidth().popIn().clip(RoundedCornerShape(10.dp))
                .background(Seer.panel).padding(12.dp)) {
            Text("Add friend", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Text("Enter their Seer username.", color = Seer.muted, fontSize = 12.sp)
            Spacer(Modifier.height(10.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SeerTextField(
                    value = name.value,
                    onValueChange = { name.value = it.take(32) },
                    placeholder = "Seer username",
                    modifier = Modifier.weight(1f),
                    height = 36.dp,
                )
                // The button is disabled while the name is blank or whitespace-only, and shows
                // loading while adding is true.
                SeerButton(
                    "Send request",
                    {
                        // The trimmed name is captured here, so later edits can't change what is
                        // sent or named in the message. For example, "  bob " sends "bob".
                        val target = name.value.trim()
                        // Clearing both messages keeps an old result from showing beside the new
                        // attempt.
                        msg.value = null
                        error.value = null
                        adding.value = true
                        scope.launch {
                            try {
                                // The network call runs on Dispatchers.IO, and the state writes
                                // after it resume in the launching scope's context.
                                val res = withContext(Dispatchers.IO) { addFriend(activity, target) }
                                // Any result other than "friends" is reported as a sent request.
                                msg.value =
                                    if (res == "friends") "You and $target are now friends" else "Friend request sent to $target"
                                name.value = ""
                                activity.reloadFriends()
                            } catch (e: Exception) {
                                // A null exception message leaves error null, so no error text
                                // appears.
                                error.value = e.message
                            } finally {
                                // This runs on both success and failure, so loading always ends.
                                adding.value = false
                            }
                        }
                    },
                    Modifier.height(36.dp),
                    BtnVariant.Primary,
                    BtnSize.Sm,
                    loading = adding.value,
                    enabled = name.value.isNotBlank(),
                )
            }
            // Each message text is drawn only while its state is non-null.
            msg.value?.let {
                Text(
                    it,
                    color = Seer.success,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
            error.value?.let {
                Text(
                    it,
                    color = Seer.danger,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
        }
        // Spacing after the card, outside its clipped background.
        Spacer(Modifier.height(8.dp))
    }
}
