package gg.torvidor.client

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:no-wildcard-imports", "ktlint:standard:function-naming")
internal class LauncherActivityAccountDialog1(private val onDismiss: () -> Unit) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        SeerButton("Close", onDismiss)
    }
}
