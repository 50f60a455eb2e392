/*
 * Walks the Friends tab through one user's whole friend cycle against the stub server. It covers
 * listing with presence and filters, a refused and an accepted outgoing request, and then incoming
 * requests that are accepted, removed and declined. A second user, sam, acts directly on the
 * server through asUser, and the server's lists confirm each step the screen takes.
 */
package gg.torvidor.client

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class FriendsTest : LauncherTest() {
    /**
     * Leaving the tab and coming back reloads it, so requests sam made outside the app show up.
     */
    private fun reopen() {
        click("Launchpad")
        click("Friends")
    }

    @Test fun friendsAreListedRequestedAcceptedDeclinedAndRemoved() {
        signIn()
        launch()
        click("Friends")
        waitFor("jordan")
        compose.onNodeWithText("1 online").assertIsDisplayed()
        compose.onNodeWithText("In game · Seer Hub").assertIsDisplayed()
        click("Online")
        compose.onNodeWithText("riley").assertDoesNotExist()
        // Field 0 is the friend search; field 1, used below, holds the username to add.
        type(0, "zzz")
        waitFor("No friends match that search.")
        type(0, "")
        // The add field is still empty at this point.
        compose.onNodeWithText("Send request").assertIsNotEnabled()
        type(1, "nobody")
        click("Send request")
        waitFor("No Seer user named nobody.")
        compose.onNodeWithText("No Seer user named nobody.").assertIsDisplayed() // once: fails on two matches
        type(1, "sam")
        click("Send request")
        waitFor("Friend request sent to sam")
        click("Requests")
        waitFor("Request sent")
        val sam = asUser("sam")
        assertEquals("alex", sam("/friends", null).getJSONArray("incoming").getJSONObject(0).getString("name"))
        click("Cancel")
        // Polls the server until the cancellation has reached it.
        compose.waitUntil(5000) { sam("/friends", null).getJSONArray("incoming").length() == 0 }

        sam("/friends/requests", JSONObject().put("username", "alex"))
        reopen()
        waitFor("1")
        click("Requests")
        waitFor("Wants to be friends")
        click("Accept")
        click("All")
        waitFor("sam")
        assertEquals(1, sam("/friends", null).getJSONArray("friends").length())

        // Narrowing the list to sam leaves only one More button to click.
        type(0, "sam")
        click("More")
        click("Remove friend")
        waitFor("Remove friend?")
        click("Remove")
        waitFor("No friends match that search.")
        assertEquals(0, sam("/friends", null).getJSONArray("friends").length())

        sam("/friends/requests", JSONObject().put("username", "alex"))
        reopen()
        click("Requests")
        waitFor("Wants to be friends")
        click("Decline")
        compose.waitUntil(5000) { sam("/friends", null).getJSONArray("outgoing").length() == 0 }
        waitFor("Nobody here yet. Add your friends by their Seer username.")
    }
}
