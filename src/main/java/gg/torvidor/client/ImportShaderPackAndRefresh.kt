package gg.torvidor.client

import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/** Imports a shader pack off the main thread, then refreshes the list. */
suspend fun importShaderPackAndRefresh(
    context: LauncherActivity, dir: File, uri: Uri,
    errorState: MutableState<String?>, packsState: MutableState<List<File>>,
) {
    // Success returns null, which clears any earlier error; the list is re-read after a failure
    // too.
    errorState.value = withContext(Dispatchers.IO) { readShaderPack(context, uri, dir) }
    packsState.value = context.listPacks(dir)
}
