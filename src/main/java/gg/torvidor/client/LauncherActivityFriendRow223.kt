package gg.torvidor.client

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Menu content for a friend row. It holds the open state so the item can close the menu.
 */
@Suppress("ktlint:standard:no-wildcard-imports", "ktlint:standard:function-naming")
internal class LauncherActivityFriendRow223(
    private val onRemove: () -> Unit,
    private val openState: MutableState<Boolean>,
) : (ColumnScope, Composer?, Int) -> Unit {
    override fun invoke(columnScope: ColumnScope, composer: Composer?, changed: Int) {
        // The body is skipped only when changed masked by 0x11 equals 16 and the composer is
        // skipping.
        if ((changed and 0x11) == 16 && composer!!.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                1698356856, changed, -1,
                "gg.torvidor.client.LauncherActivity.FriendRow.<anonymous>.<anonymous>.<anonymous> (LauncherActivity.kt:1144)",
            )
        }
        SeerMenuItem(
            "Remove friend",
            {
                // The menu is closed before onRemove runs, so it stays closed even if onRemove
                // throws.
                openState.value = false
                onRemove()
            },
            "trash",
            null, false, true, false, null,
            composer, 196998, 216,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
