/*
 * Checks the Cosmetics and Settings tabs end to end. Equipping and unequipping are done with taps,
 * and the server's record is checked through SeerApi. Settings changes and shader-pack imports
 * must survive a relaunch. Shader packs are supplied by answering the open-document request the
 * app starts, using files written to the cache directory.
 */
package gg.torvidor.client

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.assertCountEquals
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class CosmeticsSettingsTest : LauncherTest() {
    @Test fun tappingACosmeticEquipsOrUnequipsIt() {
        signIn()
        launch()
        click("Cosmetics")
        waitFor("Equipped")
        compose.onNodeWithText("Ember Cape").assertIsDisplayed()
        // This is an exact-text match, so exactly two nodes read just "Cape".
        compose.onAllNodesWithText("Cape").assertCountEquals(2)
        click("Aurora Cape")
        // Requiring both texts on one merged node ties the unequip hint to Aurora Cape rather than
        // to any card.
        compose.waitUntil(5000) { compose.onAllNodes(hasText("Aurora Cape") and hasText("Tap to unequip")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("cape_aurora", SeerApi(store).myCosmetics().equipped["cape"])
        compose.onAllNodesWithText("Tap to unequip").assertCountEquals(1)
        click("Tide Cape")
        // Tide Cape is listed but not owned, so equipping it fails with this message.
        waitFor("You don't own Tide Cape.")
        launch()
        click("Cosmetics")
        waitFor("Tap to unequip")
        // Tapping the equipped cape again unequips it.
        click("Aurora Cape")
        compose.waitUntil(5000) { compose.onAllNodesWithText("Equipped").fetchSemanticsNodes().isEmpty() }
        assertNull(SeerApi(store).myCosmetics().equipped["cape"])
    }

    private fun pick(activity: LauncherActivity, file: File) {
        click("Add shader pack")
        // The tap starts a document picker for a result, and the shadow hands back the file as if
        // the user had chosen it.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test fun settingsAreKeptAndShaderPacksImportedListedAndDeleted() {
        signIn()
        // The flag is cleared first, so the dirty flag asserted below can only come from changes
        // made on the screen.
        store.setOptionsDirty(false)
        var activity = launch()
        click("Settings")
        repeat(4) { compose.onAllNodesWithText("Plus")[0].performClick() }
        click("Vanilla")
        assertEquals(16, store.settings().renderDistance)
        assertEquals("vanilla", store.settings().uiMode)
        assertTrue(store.settings().optionsDirty)
        val dir = File(context.cacheDir, "picked").apply { mkdirs() }
        for (name in listOf("Sildurs.zip", "basic.zip", "notes.txt")) File(dir, name).writeText(name)
        waitFor("No shader packs yet.")
        pick(activity, File(dir, "Sildurs.zip"))
        waitFor("Sildurs.zip")
        pick(activity, File(dir, "basic.zip"))
        waitFor("basic.zip")
        val shown = compose.onAllNodesWithText(".zip", substring = true).fetchSemanticsNodes().map { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].first().text }
        // basic.zip, though added second, comes first, even though "S" sorts before "b" by
        // character code.
        assertEquals(listOf("basic.zip", "Sildurs.zip"), shown)
        pick(activity, File(dir, "notes.txt"))
        waitFor("Pick a shader pack .zip file.")
        // The first Trash button belongs to the first listed pack, basic.zip.
        compose.onAllNodesWithText("Trash")[0].performClick()
        compose.onNodeWithText("basic.zip").assertDoesNotExist()
        assertNull(File(activity.installer.gameDir, "shaderpacks/basic.zip").takeIf { it.exists() })
        // This is a fresh launch, so what follows must come from storage and the shaderpacks
        // folder.
        activity = launch()
        click("Settings")
        compose.onNodeWithText("Render distance: 16 chunks").assertIsDisplayed()
        compose.onNodeWithText("Sildurs.zip").assertIsDisplayed()
    }
}
