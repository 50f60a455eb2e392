/*
 * Draws one row per shader-pack file held in the shared packs state, then any import error and a
 * button that opens the document picker. Because packs and errorState are MutableState, writing
 * them from the delete button or an import recomposes this content.
 */
package gg.torvidor.client

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File

/** The Shader packs section's list, import button and messages. */
@Composable
fun ColumnScope.ShaderPacksSectionContent(
    picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    packs: MutableState<List<File>>,
    activity: LauncherActivity,
    dir: File,
    errorState: MutableState<String?>,
) {
    if (packs.value.isEmpty()) Text("No shader packs yet.", color = Seer.muted, fontSize = 13.sp)
    for (f in packs.value) {
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(Seer.ctl).background(Seer.panel).padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            SeerIcon("sparkles", 16.dp, tint = Seer.muted)
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the name the leftover width, so a long name is cut with an ellipsis
            // instead of pushing the trash button out of the row.
            Text(f.name, Modifier.weight(1f), fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // deleteRecursively also removes folders, and the list is re-read from dir so it
            // matches what is on disk.
            SeerIconButton("trash", { f.deleteRecursively(); packs.value = activity.listPacks(dir) }, size = 32.dp, iconSize = 16.dp)
        }
    }
    // The gap above the error box appears only while an error is set.
    errorState.value?.let { Spacer(Modifier.height(8.dp)); ErrorBox(it) }
    Spacer(Modifier.height(10.dp))
    // The generic binary type lets zips without a zip MIME type be picked; readShaderPack still
    // rejects names not ending in .zip.
    SeerButton("Add shader pack", { picker.launch(arrayOf("application/zip", "application/x-zip-compressed", "application/octet-stream")) }, btnSize = BtnSize.Sm, icon = "plus")
}
