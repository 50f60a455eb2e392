package gg.torvidor.client

import android.net.Uri
import java.io.File

/** Copies a picked shader-pack zip into dir; returns an error message, or null on success. */
fun readShaderPack(context: LauncherActivity, uri: Uri, dir: File): String? = runCatching {
    val name = context.displayName(uri) ?: "shaderpack.zip"
    if (!name.endsWith(".zip", ignoreCase = true)) return "Pick a shader pack .zip file."
    dir.mkdirs()
    // Slashes become underscores so the name stays one file inside dir; a pack with the same name
    // is overwritten.
    context.contentResolver.openInputStream(uri)!!.use { inp ->
        File(dir, name.replace('/', '_')).outputStream().use { inp.copyTo(it) }
    }
    null
}.getOrElse { it.message ?: it.toString() }
