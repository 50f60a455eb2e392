/*
 * Runs the real launcher under Robolectric with native graphics at 1024x768 dp and gives it time
 * to load. It then prints every text on screen and saves a PNG of the window. The texts come from
 * walking the Compose semantics tree found inside the decor view, and the picture is the decor
 * view drawn into a bitmap.
 */
package gg.torvidor.client

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import gg.torvidor.stub.AndroidKeyStoreStub
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start (see README), not a test: opens the launcher under Robolectric against the server that
 * debug.seer.http names, prints the texts on its screen and saves a screenshot.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp")
class LauncherStart {
    @Test fun start() {
        // The device's keystore is the host's part.
        AndroidKeyStoreStub.install()
        val activity = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // Runs forty rounds, each with 100 ms of looper time and 25 ms of real sleep. That is four
        // seconds of looper time in all, so work and responses from other threads can arrive.
        repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(25) }
        val root = activity.window.decorView
        // Returns the first Compose root met, searching depth-first.
        fun compose(v: View): ViewRootForTest? =
            v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { compose(g.getChildAt(it)) } }
        // Reads the unmerged tree, with a parent's texts listed before its children's.
        fun texts(n: SemanticsNode): List<String> =
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::texts)
        println("The launcher shows: " + texts(compose(root)!!.semanticsOwner.unmergedRootSemanticsNode).joinToString(" | "))
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        // The path is relative to the working directory.
        val png = File("target/launcher.png")
        png.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
    }
}
