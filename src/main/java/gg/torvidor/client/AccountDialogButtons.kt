/*
 * Draws a dialog's button row as one Close button that calls onDismiss; rowScope goes unused.
 */
package gg.torvidor.client

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal class AccountDialogButtons(private val onDismiss: () -> Unit) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        SeerButton("Close", onDismiss)
    }
}
