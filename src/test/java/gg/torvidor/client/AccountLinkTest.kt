/*
 * Drives the linking of a Minecraft account from the Manage accounts screen, through both the
 * browser flow and the device-code flow, against each test's stub server. In the browser tests,
 * the test acts as the person: it finds the dialog's WebView, posts the sign-in form straight to
 * the server, and hands the redirect back through the WebView's client as a page load would. In
 * the device-code tests, the test approves the shown code over HTTP while the app polls. The last
 * test calls MsAuth directly, with no screen, to check the message for each failure in the chain.
 */
package gg.torvidor.client

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.onNodeWithText
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class AccountLinkTest : LauncherTest() {
    private fun openAccounts() {
        signIn()
        launch()
        waitFor("Alex")
        click("Alex")
        click("Manage accounts")
        waitFor("No Minecraft account is linked yet.")
    }

    /**
     * Searches the view tree depth-first, starting at the latest dialog's decor view. It returns
     * the first WebView it finds, or null while none is shown yet.
     */
    private fun webView(v: View = ShadowDialog.getLatestDialog().window!!.decorView): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    /** The sign-in page's WebView, once the dialog shows it. */
    private fun awaitWebView(): WebView {
        compose.waitUntil(5000) { compose.waitForIdle(); webView() != null }
        return webView()!!
    }

    /** What a person does at the sign-in page: the form posted back, its redirect returned. */
    private fun browserAnswer(authorizeUrl: String, fields: Map<String, String>): String {
        val uri = Uri.parse(authorizeUrl)
        // Takes the query parameters of the authorize URL and adds the given fields; a field with
        // the same name replaces the query value.
        val form = uri.queryParameterNames.associateWith { uri.getQueryParameter(it)!! } + fields
        val c = URL(Http.target(authorizeUrl.substringBefore('?'))).openConnection() as HttpURLConnection
        // The answer is the redirect itself, so it must not be followed; its Location header is
        // what the WebView would load next.
        c.instanceFollowRedirects = false
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { out -> out.write(form.entries.joinToString("&") { "${Http.enc(it.key)}=${Http.enc(it.value)}" }.toByteArray()) }
        return c.getHeaderField("Location")
    }

    /**
     * The password comes from the user's local part: player gives mc-pass-1, noxbox gives
     * mc-pass-2, nogame gives mc-pass-3, and any other name gives mc-pass-0, because indexOf
     * yields -1.
     */
    private fun approve(userCode: String, user: String, deny: Boolean = false) = Http.postForm("https://www.microsoft.com/link",
        mapOf("otc" to userCode, "username" to user, "password" to "mc-pass-" + (1 + listOf("player", "noxbox", "nogame").indexOf(user.substringBefore('@')))) + if (deny) mapOf("deny" to "1") else emptyMap())

    @Test fun linksAGameAccountInTheBrowser() {
        openAccounts()
        click("Sign in with browser")
        val web = awaitWebView()
        val answer = browserAnswer(shadowOf(web).lastLoadedUrl, mapOf("username" to "player@outlook.example", "password" to "mc-pass-1"))
        // Reporting the redirect as a started page is what makes the app read the answer from it.
        web.webViewClient.onPageStarted(web, answer, null)
        waitFor("SeerPlayer")
        assertEquals("SeerPlayer", store.account()!!.name)
    }

    @Test fun browserAnswersWithAWrongStateOrADenialShowTheirMessages() {
        openAccounts()
        click("Sign in with browser")
        var web = awaitWebView()
        // A state the app never issued must be turned away before any code is exchanged.
        web.webViewClient.onPageStarted(web, "http://localhost:3160/auth?code=abc&state=forged", null)
        waitFor("Sign-in response did not match. Try again.")
        click("Sign in with browser")
        web = awaitWebView()
        web.webViewClient.onPageStarted(web, browserAnswer(shadowOf(web).lastLoadedUrl, mapOf("deny" to "1")), null)
        waitFor("Sign-in was cancelled.")
    }

    @Test fun linksAGameAccountWithADeviceCode() {
        openAccounts()
        click("Use a code")
        waitFor("and enter the code", substring = true)
        val note = compose.onNodeWithText("and enter the code", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text].first().text
        // The note reads "Open <url> and enter the code ...", and the code is the otc parameter of
        // that URL.
        val userCode = Uri.parse(note.substringAfter("Open ").substringBefore(" and")).getQueryParameter("otc")!!
        assertEquals(200, approve(userCode, "player@outlook.example").status)
        // The timeout is longer here because the app has to poll for the approved token.
        waitFor("SeerPlayer", timeout = 20_000)
        assertEquals("SeerPlayer", store.account()!!.name)
    }

    @Test fun gameAccountChainErrorsHaveTheirOwnMessages() {
        fun link(user: String, deny: Boolean = false): Account {
            val code = MsAuth.requestDeviceCode()
            approve(code.userCode, user, deny)
            return MsAuth.completeLogin(runBlocking { MsAuth.pollForToken(code) })
        }
        assertEquals("This Microsoft account has no Xbox profile. Sign in at minecraft.net once to create one.",
            assertThrows(MsAuth.AuthException::class.java) { link("noxbox@outlook.example") }.message)
        assertEquals("This account does not own Minecraft.",
            assertThrows(MsAuth.AuthException::class.java) { link("nogame@outlook.example") }.message)
        assertEquals("Sign-in was declined.",
            assertThrows(MsAuth.AuthException::class.java) { link("player@outlook.example", deny = true) }.message)
    }
}
