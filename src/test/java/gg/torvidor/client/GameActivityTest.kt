/*
 * Checks that GameActivity turns its intent extras and a debug system property into environment
 * variables, arguments and libraries for the game, and that its content view is an SDLSurface.
 * ShadowEnv replaces Os's environment calls with a static map so the variables can be read back.
 * That map is not cleared between activities, and the last assertion relies on this.
 */
package gg.torvidor.client

import android.content.Intent
import android.system.Os
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.libsdl.app.SDLSurface
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSystemProperties

/** The process environment, which Robolectric does not keep: a map. */
@Implements(Os::class)
class ShadowEnv {
    companion object {
        val env = HashMap<String, String>()
        /**
         * Behaves like setenv in C: when overwrite is false, an existing value stays.
         */
        @JvmStatic @Implementation fun setenv(name: String, value: String, overwrite: Boolean) { if (overwrite || name !in env) env[name] = value }
        @JvmStatic @Implementation fun unsetenv(name: String) { env.remove(name) }
        @JvmStatic @Implementation fun getenv(name: String): String? = env[name]
    }
}

@Config(shadows = [ShadowEnv::class])
class GameActivityTest : LauncherTest() {
    private fun start(handoff: String?) = Robolectric.buildActivity(GameActivity::class.java,
        Intent(context, GameActivity::class.java)
            .putExtra(GameActivity.EXTRA_ARGS, arrayOf("--version", "26.3"))
            .putExtra(GameActivity.EXTRA_RESOURCES, "/data/res")
            .putExtra(GameActivity.EXTRA_API_BASE, BuildConfig.API_BASE)
            .putExtra(GameActivity.EXTRA_HANDOFF, handoff),
    ).create().get()

    @Test fun handsItsExtrasAndDebugPropertiesToTheGame() {
        // Only MCRUST_DIAG is expected to get through; FOO and the blank name are not.
        ShadowSystemProperties.override("debug.seer.env", "MCRUST_DIAG=1,FOO=1, =2")
        val game = start("code-1")
        assertEquals("/data/res", Os.getenv("SEER_VANILLA_RESOURCES"))
        assertEquals(BuildConfig.API_BASE, Os.getenv("SEER_API_BASE"))
        assertEquals("code-1", Os.getenv("SEER_HANDOFF_CODE"))
        assertEquals("seer", Os.getenv("SEER_UI"))
        assertEquals("1", Os.getenv("MCRUST_DIAG"))
        assertNull(Os.getenv("FOO"))
        // After create, the handoff extra is gone from the intent.
        assertNull(game.intent.getStringExtra(GameActivity.EXTRA_HANDOFF))
        assertEquals(listOf("--version", "26.3"), game.getArguments().toList())
        assertEquals("main", game.getLibraries().last())
        assert(shadowOf(game).contentView is SDLSurface)
        // code-1 is still in the map from the first start, so null here shows that a blank handoff
        // unsets the variable.
        start(" ")
        assertNull(Os.getenv("SEER_HANDOFF_CODE"))
    }
}
