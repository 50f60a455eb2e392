package gg.torvidor.client

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

@Suppress("ktlint:standard:no-wildcard-imports", "ktlint:standard:function-naming")
internal class LauncherActivityAccountDialog1(private val onDismiss: () -> Unit) : (RowScope, Composer?, Int) -> Unit {
    override fun invoke(rowScope: RowScope, composer: Composer?, changed: Int) {
        // The body is skipped only when changed masked by 0x11 equals 16 and the composer is
        // skipping. composer must be non-null whenever those flags are set.
        if ((changed and 0x11) == 16 && composer!!.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // Trace events are emitted only while a trace runs, and each start must be paired with the
        // end below.
        if (isTraceInProgress()) {
            traceEventStart(
                -1412706101, changed, -1,
                "gg.torvidor.client.LauncherActivity.AccountDialog.<anonymous> (LauncherActivity.kt:1339)",
            )
        }
        SeerButton(
            "Close", onDismiss, null,
            null, null, null, null,
            false, false, false, composer, 6, 1020,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
