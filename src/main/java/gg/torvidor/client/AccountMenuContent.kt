/*
 * Builds the contents of an account dropdown inside a caller's column. It shows a profile header
 * when meState holds a value, then the current Minecraft account if one is set, then the manage
 * and sign-out actions. Each menu item closes the dropdown by setting openState to false before
 * doing anything else.
 */
package gg.torvidor.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class AccountMenuContent(
    private val account: Account?,
    private val onManage: () -> Unit,
    private val activity: LauncherActivity,
    private val meState: MutableState<Me?>,
    private val openState: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(scope: ColumnScope) {
        with(scope) {
            // Reading meState here ties this content to that state, so the header appears or
            // disappears on recomposition. A null value skips both the header and its divider.
            val me = meState.value
            if (me != null) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    SeerAvatar(me.displayName, me.avatarUrl, 34.dp)
                    // Weight 1f gives the name and email column the row's remaining width, so long
                    // text is cut with an ellipsis instead of pushing past the row.
                    Column(Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(me.displayName, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                            if (me.earlySupporter) SeerIcon("star", 14.dp, tint = Seer.warning)
                        }
                        Text(me.email, color = Seer.muted, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    }
                }
                MenuDivider()
            }
            Text("Minecraft accounts", modifier = Modifier.padding(start = 10.dp, top = 6.dp, end = 10.dp, bottom = 4.dp), color = Seer.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            // Selecting the current account only closes the menu.
            if (account != null) SeerMenuItem(account.name, { openState.value = false }, selected = true, trailing = AccountMenuItemContent(account))
            MenuDivider()
            SeerMenuItem("Manage accounts", { openState.value = false; onManage() }, leading = "settings")
            SeerMenuItem("Sign out", {
                openState.value = false
                // Logout runs on a new thread so it does not block the UI thread. onSeerSignedOut
                // is called at once, without waiting for logout to finish.
                Thread { activity.api.logout() }.start()
                activity.onSeerSignedOut()
            }, leading = "logout", destructive = true)
        }
    }
}
