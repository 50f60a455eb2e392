/*
 * Holds a note string and shows it as muted 14 sp text when invoked inside a column.
 */
package gg.torvidor.client

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class SeerModalNote(private val note: String) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Text(note, color = Seer.muted, fontSize = 14.sp)
    }
}
