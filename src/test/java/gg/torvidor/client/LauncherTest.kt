package gg.torvidor.client

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import gg.torvidor.stub.AndroidKeyStoreStub
import gg.torvidor.stub.StubServer
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Each test gets its own stand-in server, with the app's HTTP pointed at it. */
@Config(qualifiers = "w1024dp-h768dp")
@RunWith(RobolectricTestRunner::class)
abstract class LauncherTest {
    // Runs what is left on the main looper once the compose rule has torn down: a message dropped by
    // the next test's reset would leave Compose's shared main dispatcher waiting for it for good.
    @get:Rule(order = 0) val drainMainLooper = object : ExternalResource() {
        override fun after() = shadowOf(Looper.getMainLooper()).idle()
    }

    // Effects resume on the test's main thread, as on the app's; the rule's default dispatcher
    // would resume them on IO threads, writing state while the screen is measured.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val compose = createEmptyComposeRule(StandardTestDispatcher())
    lateinit var server: StubServer
    val context: Application get() = ApplicationProvider.getApplicationContext()
    val store by lazy { Store(context) }

    @Before fun startServer() {
        AndroidKeyStoreStub.install()
        server = StubServer()
        System.setProperty("debug.seer.http", server.base)
    }

    @After fun stopServer() {
        scenario?.close()
        server.stop()
        System.clearProperty("debug.seer.http")
    }

    fun signIn(email: String = "alex@seer.example", password: String = "alex-pass-1", code: String? = "246810") =
        SeerApi(store).login(email, password, code)

    /** A game account whose token is still fresh, so Launch needs no sign-in chain. */
    fun linkAccount() = store.saveAccount(Account("SeerPlayer", "5eed0000-c0de-4a11-b0a7-d00dfeedbeef", "mc-token", System.currentTimeMillis() + 3_600_000, "refresh"))

    private var scenario: ActivityScenario<LauncherActivity>? = null

    /** Starts the launcher afresh, as after a restart. */
    fun launch(): LauncherActivity {
        scenario?.close()
        lateinit var activity: LauncherActivity
        scenario = ActivityScenario.launch(LauncherActivity::class.java).onActivity { activity = it }
        return activity
    }

    fun waitFor(text: String, substring: Boolean = false, timeout: Long = 10_000) = try {
        compose.waitUntil(timeout) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("\"$text\" did not show on:\n" + compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE), e)
    }

    fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** Replaces the text of the screen's [index]th text field. */
    fun type(index: Int, text: String) = compose.onAllNodes(hasSetTextAction())[index].performTextReplacement(text)

    /** Another user's calls, made straight to the server. */
    fun asUser(name: String): (String, JSONObject?) -> JSONObject {
        val login = JSONObject().put("email", "$name@seer.example").put("password", "$name-pass-1")
        val token = JSONObject(Http.postJson("${BuildConfig.API_BASE}/auth/login", login.toString()).body).getString("access_token")
        return { path, body ->
            val auth = mapOf("Authorization" to "Bearer $token")
            val url = BuildConfig.API_BASE + path
            JSONObject((if (body == null) Http.get(url, auth) else Http.postJson(url, body.toString(), auth)).body)
        }
    }
}
