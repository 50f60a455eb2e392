package gg.torvidor.client

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/** The player's head as the top-bar account avatar. */
@Composable
fun TopBarAccountHead(account: Account) = SkinHead(account.uuid, 20.dp)
