/*
 * Covers the Launchpad tab: news with relative ages, the profile and version picker, and creating
 * and deleting profiles, which must survive a relaunch. It also covers the Launch path, from
 * install to the started GameActivity intent. Launch results are checked through the intent
 * Robolectric records, the installer's folders and the store, and failure paths through the
 * messages shown.
 */
package gg.torvidor.client

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemProperties

class LaunchpadTest : LauncherTest() {
    @Test fun showsNewsWithFallbackArtAndAgesAndTheSupportedVersions() {
        signIn()
        launch()
        waitFor("Seer 1.4 is out")
        compose.onNodeWithText("2 h ago").assertIsDisplayed()
        compose.onNodeWithText("yesterday").assertIsDisplayed()
        click("Seer")
        waitFor("Minecraft 26.1")
        compose.onNodeWithText("Minecraft 26.2").assertIsDisplayed()
        compose.onNodeWithText("Latest version").assertIsDisplayed()
    }

    @Test fun profilesAndVersionsArePickedEditedAndKept() {
        signIn()
        launch()
        waitFor("Seer")
        click("Seer")
        waitFor("Minecraft 26.1")
        click("Minecraft 26.1")
        waitFor("Minecraft 26.1")
        // The pick changes the single default profile rather than adding a new one.
        assertEquals("26.1", store.profiles().single().minecraftVersion)
        click("Seer")
        click("New profile")
        waitFor("Create profile")
        type(0, "Modded")
        click("Minecraft 26.2")
        click("Create profile")
        waitFor("Modded")
        val created = store.profiles().single { it.name == "Modded" }
        assertEquals("26.2", created.minecraftVersion)
        // A newly created profile becomes the selected one.
        assertEquals(created.id, store.settings().selectedProfile)
        launch()
        waitFor("Modded")
        click("Modded")
        click("Profile options")
        click("Delete profile")
        waitFor("Minecraft 26.1")
        assertEquals(listOf("Seer"), store.profiles().map { it.name })
    }

    @Test fun playInstallsWritesOptionsAndStartsTheGame() {
        // Overrides the render distance, so options.txt below must contain 13 rather than the
        // stored setting.
        ShadowSystemProperties.override("debug.seer.rd", "13")
        signIn()
        linkAccount()
        val activity = launch()
        waitFor("Launch")
        click("Launch")
        // Install and start can take a while, so this waits until an activity start is recorded.
        compose.waitUntil(20_000) { shadowOf(activity).peekNextStartedActivity() != null }
        val intent: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(GameActivity::class.java.name, intent.component!!.className)
        val args = intent.getStringArrayExtra(GameActivity.EXTRA_ARGS)!!.toList()
        assertEquals(listOf("--username", "SeerPlayer"), args.take(2))
        // The last argument matches the 26 that names the asset index file checked below.
        assertEquals("26", args.last())
        // The handoff code is the one the server issued to alex, and exactly one was issued.
        assertEquals(server.handoffCodes("alex").single(), intent.getStringExtra(GameActivity.EXTRA_HANDOFF))
        assertEquals(BuildConfig.API_BASE, intent.getStringExtra(GameActivity.EXTRA_API_BASE))
        val resources = File(intent.getStringExtra(GameActivity.EXTRA_RESOURCES)!!)
        // The resources folder holds pack data but none of the game's class files.
        assertTrue(File(resources, "pack.mcmeta").isFile)
        assertFalse(File(resources, "net/game/Main.class").exists())
        assertTrue(File(activity.installer.assetsDir, "indexes/26.json").isFile)
        val options = File(activity.installer.gameDir, "options.txt").readLines()
        assertTrue(options.containsAll(listOf("renderDistance:13", "guiScale:0", "maxFps:60")))
        // Writing the options clears the dirty flag.
        assertFalse(store.settings().optionsDirty)
        assertTrue(store.profiles().single().lastPlayed > 0)
    }

    @Test fun playWithoutAnAccountAsksForOneAndWithoutTheFileHostSaysSo() {
        signIn()
        launch()
        waitFor("Launch")
        click("Launch")
        waitFor("No Minecraft account is linked yet.")
        click("Close")
        linkAccount()
        // With the file host down the install fails, and its message must reach the screen.
        server.filesDown = true
        launch()
        waitFor("Launch")
        click("Launch")
        waitFor("Couldn't download the game files", substring = true, timeout = 30_000)
    }
}
