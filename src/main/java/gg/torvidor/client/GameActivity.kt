/*
 * Launches the native game through SDL, first copying launch settings from the starting intent
 * into process environment variables that the game reads when it starts. Debug system properties
 * can add profiling and MCRUST_* variables, and can lower the render resolution when the surface
 * is created. getLibraries and getArguments give SDL the native libraries to load and the game's
 * command-line arguments.
 */
package gg.torvidor.client

import android.content.Context
import android.os.Bundle
import android.system.Os
import android.util.DisplayMetrics
import org.libsdl.app.SDLActivity
import org.libsdl.app.SDLSurface

/**
 * The client window itself: an SDLActivity subclass. Hands the game its paths and settings
 * through the environment and boots.
 */
class GameActivity : SDLActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The variable is set only when the extra is present; otherwise any value already in the
        // environment stays.
        intent.getStringExtra(EXTRA_RESOURCES)?.let { Os.setenv("SEER_VANILLA_RESOURCES", it, true) }

        // Launcher version, API base and handoff code for the game. A blank or missing handoff
        // code clears any inherited value.
        Os.setenv("SEER_LAUNCHER", BuildConfig.VERSION_NAME, true)
        intent.getStringExtra(EXTRA_API_BASE)?.let { Os.setenv("SEER_API_BASE", it, true) }
        // Os.setenv returns Unit, which is non-null, so the elvis branch runs only when the extra
        // is missing or blank.
        intent.getStringExtra(EXTRA_HANDOFF)?.takeIf { it.isNotBlank() }
            ?.let { Os.setenv("SEER_HANDOFF_CODE", it, true) }
            ?: Os.unsetenv("SEER_HANDOFF_CODE")
        Os.setenv("SEER_UI", intent.getStringExtra(EXTRA_UI) ?: "seer", true)
        // Mods are always disabled.
        Os.setenv("SEER_NO_MODS", "1", true)
        intent.removeExtra(EXTRA_HANDOFF) // drop the handoff code from the intent once exported

        // Env injection from setprop flags:
        //   debug.seer.profile=1 -> MCRUST_PROFILE=1 + MCRUST_PROFILE_DIR=<app files dir>
        //   debug.seer.env=MCRUST_RENDERER=opengl,MCRUST_DIAG=1  (arbitrary MCRUST_* passthrough)
        try {
            // SystemProperties is reached by reflection. Any failure here skips the remaining
            // property-driven variables, and startup continues.
            val sp = Class.forName("android.os.SystemProperties")
            val get = sp.getMethod("get", String::class.java)
            val flag = get.invoke(null, "debug.seer.profile") as? String
            val dir = getExternalFilesDir(null)
            // Profiling needs both the flag set to exactly "1" and an available external files
            // dir.
            if (flag == "1" && dir != null) {
                Os.setenv("MCRUST_PROFILE", "1", true)
                Os.setenv("MCRUST_PROFILE_DIR", dir.absolutePath, true)
            }
            (get.invoke(null, "debug.seer.env") as? String)?.split(',')?.forEach {
                val eq = it.indexOf('=')
                // eq > 0 rejects entries with no name, such as "=x". For
                // "MCRUST_RENDERER=opengl,MCRUST_DIAG=1" both pairs are set, while "FOO=1" is
                // skipped. Names and values are trimmed before setenv.
                if (eq > 0 && it.startsWith("MCRUST_")) {
                    Os.setenv(it.substring(0, eq).trim(), it.substring(eq + 1).trim(), true)
                }
            }
        } catch (e: Throwable) {
        }

        // This call comes last so that every variable above is in place before SDL starts the
        // native code.
        super.onCreate(savedInstanceState)
    }

    override fun createSDLSurface(context: Context): SDLSurface {
        val surface = super.createSDLSurface(context)
        // Render-scale probe: when debug.seer.scale is set (0.1<s<1), shrink the surface buffer
        // to s of the native resolution and let the compositor stretch it to the display.
        try {
            val sp = Class.forName("android.os.SystemProperties")
            val s = (sp.getMethod("get", String::class.java)
                .invoke(null, "debug.seer.scale") as? String)?.toFloatOrNull()
            if (s != null && s > 0.1f && s < 1.0f) {
                val metrics = DisplayMetrics()
                windowManager.defaultDisplay.getRealMetrics(metrics)
                // The longer side becomes the width and the shorter the height, so a 1080x2400
                // display at s=0.5 gets a 1200x540 buffer.
                val w = maxOf(metrics.widthPixels, metrics.heightPixels)
                val h = minOf(metrics.widthPixels, metrics.heightPixels)
                surface.holder.setFixedSize((w * s).toInt(), (h * s).toInt())
            }
        } catch (e: Throwable) {
        }
        return surface
    }

    // Native libraries, loaded in this order.
    override fun getLibraries(): Array<String> = arrayOf(
        "c++_shared", "SDL3", "openal", "freetype",
        "shaderc", "spirv-cross", "lwjgl_vma", "main"
    )

    /**
     * With no ARGS extra, the game starts with an empty argument list.
     */
    override fun getArguments(): Array<String> = intent.getStringArrayExtra(EXTRA_ARGS) ?: emptyArray()

    companion object {
        const val EXTRA_ARGS = "gg.torvidor.client.ARGS"
        const val EXTRA_RESOURCES = "gg.torvidor.client.RESOURCES"
        const val EXTRA_API_BASE = "gg.torvidor.client.API_BASE"
        const val EXTRA_HANDOFF = "gg.torvidor.client.HANDOFF"
        const val EXTRA_UI = "gg.torvidor.client.UI"
    }
}
