/*
 * Covers the Seer sign-in screen and session: what a start shows when signed out and when signed
 * in, and the password and second-factor steps with their errors. It also covers sign-out from the
 * account menu and token refresh. Sign-out and refresh are checked against the stub server and the
 * store as well as on the screen.
 */
package gg.torvidor.client

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class SignInTest : LauncherTest() {
    @Test fun startShowsSignInWhenSignedOutAndTabsWhenSignedIn() {
        launch()
        compose.onNodeWithText("Sign in to Seer").assertIsDisplayed()
        signIn()
        launch()
        waitFor("Launchpad")
        for (tab in Tab.entries) compose.onNodeWithText(tab.label).assertIsDisplayed()
    }

    @Test fun signInAsksForTheSecondFactorAndShowsErrors() {
        launch()
        click("Sign in")
        waitFor("Enter your email and password.")
        type(0, "alex@seer.example")
        // Field 0 is the email and field 1 the password; field 2 appears once the code is asked
        // for.
        type(1, "wrong")
        click("Sign in")
        waitFor("Wrong email or password.")
        type(1, "alex-pass-1")
        click("Sign in")
        waitFor("Enter the code from your authenticator app.")
        type(2, "111 111")
        click("Sign in")
        waitFor("That code didn't work. Try again.")
        type(2, "246810")
        click("Sign in")
        waitFor("Launchpad")
        assertNotNull(store.seerSession())
    }

    @Test fun accountMenuShowsProfileAndAccountAndSignsOut() {
        signIn()
        linkAccount()
        val token = store.seerSession()!!.accessToken
        launch()
        waitFor("Alex")
        click("Alex")
        waitFor("alex@seer.example")
        compose.onNodeWithText("SeerPlayer").assertIsDisplayed()
        click("Sign out")
        waitFor("Sign in to Seer")
        assertNull(store.seerSession())
        // Polls until the server refuses the old token, which shows sign-out ended the session on
        // the server too.
        compose.waitUntil(5000) { Http.get("${BuildConfig.API_BASE}/me", mapOf("Authorization" to "Bearer $token")).status == 401 }
    }

    @Test fun expiredSessionIsRefreshedAndARefusedRefreshEndsIt() {
        signIn()
        val before = store.seerSession()!!
        // Makes the stored access token stale, so the next call has to refresh.
        server.expireAccessTokens()
        var ended = false
        val api = SeerApi(store) { ended = true }
        assertEquals("Alex", api.me().displayName)
        assertNotEquals(before.accessToken, store.seerSession()!!.accessToken)
        // An expiry of 0 forces a refresh with before's refresh token, which the refresh above has
        // already used. Its refusal must clear the session and invoke the callback.
        store.saveSeerSession(before.copy(expiresAtSec = 0))
        assertThrows(SeerApi.ApiException::class.java) { SeerApi(store) { ended = true }.me() }
        assertNull(store.seerSession())
        assertEquals(true, ended)
    }
}
