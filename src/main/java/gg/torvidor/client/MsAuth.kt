/*
 * Signs a user into Minecraft by chaining Microsoft OAuth, Xbox Live, XSTS and Minecraft Services
 * requests, turning each step's failure into an AuthException with a readable message. A Microsoft
 * token comes either from the device-code flow (requestDeviceCode, then pollForToken) or from the
 * PKCE browser flow (authRequest, then exchangeCode with the redirect's code and that same
 * AuthRequest). completeLogin passes the token through authenticateXboxLive, authorizeXsts,
 * loginWithXbox and fetchProfile in that order, each consuming the previous step's token, and
 * builds an Account. ensureFresh reuses an Account until its Minecraft token nears expiry, then
 * reruns the chain from the stored refresh token.
 */
package gg.torvidor.client

import android.net.Uri
import android.util.Base64
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Microsoft → Xbox Live → XSTS → Minecraft Services chain. Each step has its own
 * failure mode, so each gets its own user-facing message rather than a bare HTTP error.
 */
object MsAuth {
    /**
     * Its message is written to be shown to the user as is.
     */
    class AuthException(msg: String) : Exception(msg)

    /**
     * The authorize URL and the code exchange both send this exact value, so the two always match.
     */
    const val REDIRECT_URI = "http://localhost:3160/auth"
    /**
     * offline_access asks the token endpoint for a refresh token, which refresh and ensureFresh
     * depend on.
     */
    const val SCOPE = "XboxLive.signin offline_access"
    const val AUTHORIZE_URL = "https://login.microsoftonline.com/consumers/oauth2/v2.0/authorize"
    const val TOKEN_URL = "https://login.microsoftonline.com/consumers/oauth2/v2.0/token"
    const val DEVICE_CODE_URL = "https://login.microsoftonline.com/consumers/oauth2/v2.0/devicecode"
    const val DEVICE_CODE_GRANT = "urn:ietf:params:oauth:grant-type:device_code"
    const val XBL_AUTH_URL = "https://user.auth.xboxlive.com/user/authenticate"
    const val XSTS_AUTH_URL = "https://xsts.auth.xboxlive.com/xsts/authorize"
    const val MC_LOGIN_URL = "https://api.minecraftservices.com/authentication/login_with_xbox"
    const val MC_PROFILE_URL = "https://api.minecraftservices.com/minecraft/profile"

    // XSTS error codes that get their own message.
    const val XERR_NO_XBOX_ACCOUNT = "2148916233"
    const val XERR_CHILD_ACCOUNT = "2148916238"

    /**
     * intervalSec sets pollForToken's delay between requests and expiresInSec its deadline.
     */
    data class DeviceCode(
        val userCode: String,
        val deviceCode: String,
        val verificationUri: String,
        val intervalSec: Long,
        val expiresInSec: Long,
    )
    /**
     * The caller keeps this until the redirect arrives; exchangeCode sends the verifier, and the
     * state is for the caller to compare against the redirect.
     */
    data class AuthRequest(val url: String, val verifier: String, val state: String)
    /**
     * refreshToken is empty when the server sent none, which makes ensureFresh demand a new
     * sign-in.
     */
    data class MsaTokens(val accessToken: String, val refreshToken: String)

    fun clientId(): String {
        /**
         * Trimming makes a whitespace-only id count as missing; every request builder calls this,
         * so a missing id fails before any network call.
         */
        val id = BuildConfig.MS_CLIENT_ID.trim()
        if (id.isEmpty()) throw AuthException(
            "No Microsoft application id. Build with -Pseer.msClientId=<Azure app id> " +
                "(XboxLive.signin scope, device-code flow enabled)."
        )
        return id
    }

    /** Link page URL with the user code already filled in. */
    fun prefilledUri(code: DeviceCode): String =
        "https://www.microsoft.com/link?otc=" + URLEncoder.encode(code.userCode, "UTF-8")

    /** Start the device-code flow. */
    fun requestDeviceCode(): DeviceCode {
        val res = Http.postForm(DEVICE_CODE_URL, mapOf(
            "client_id" to clientId(),
            "scope" to SCOPE,
        ))
        if (!res.ok) throw AuthException("Microsoft sign-in could not start (${res.status})")
        // getString throws JSONException if user_code or device_code is absent; the other fields
        // fall back to 5 s and 900 s.
        val j = JSONObject(res.body)
        return DeviceCode(
            userCode = j.getString("user_code"),
            deviceCode = j.getString("device_code"),
            verificationUri = j.optString("verification_uri", "https://www.microsoft.com/link"),
            intervalSec = j.optLong("interval", 5),
            expiresInSec = j.optLong("expires_in", 900),
        )
    }

    /**
     * Poll for the token while the user finishes sign-in.
     * Backs off on slow_down, ignores transient network errors and gives up after expires_in.
     */
    suspend fun pollForToken(code: DeviceCode): MsaTokens {
        // A zero or negative interval from the server becomes 1 s.
        var interval = code.intervalSec.coerceAtLeast(1)
        // The deadline counts from this call, e.g. expires_in 900 gives now + 900000 ms.
        val deadline = System.currentTimeMillis() + code.expiresInSec * 1000
        while (System.currentTimeMillis() < deadline) {
            // Waiting before each request means the first poll happens one interval in, and delay
            // lets cancelling the coroutine stop polling.
            delay(interval * 1000)
            val res = try {
                Http.postForm(
                    TOKEN_URL,
                    mapOf(
                        "grant_type" to DEVICE_CODE_GRANT,
                        "client_id" to clientId(),
                        "device_code" to code.deviceCode,
                    ),
                )
            } catch (e: IOException) {
                // Only IOException is swallowed; continue goes back through the delay, so retries
                // keep the same pace.
                continue // transient; keep polling until the deadline
            }
            // Non-JSON body (proxy HTML error page, gateway error) reads as unknown error.
            val j = runCatching { JSONObject(res.body) }.getOrElse { JSONObject() }
            // A missing refresh_token becomes an empty string rather than an error.
            if (res.ok) return MsaTokens(j.getString("access_token"), j.optString("refresh_token", ""))
            // Each slow_down adds 5 s for all later waits, e.g. 5 → 10 → 15.
            when (j.optString("error")) {
                "authorization_pending" -> Unit // keep polling
                "slow_down" -> interval += 5 // back off by 5 s
                "authorization_declined" -> throw AuthException("Sign-in was declined.")
                "expired_token" -> throw AuthException("The code expired. Try again.")
                else -> throw AuthException(
                    "Microsoft sign-in failed (${res.status} ${j.optString("error")})",
                )
            }
        }
        // Reached when the deadline passes with only pending, slow_down or network-error results;
        // the last wait can overshoot it by up to one interval.
        throw AuthException("The code expired. Try again.")
    }

    /**
     * URL-safe alphabet, no padding and no line breaks, so 32 bytes encode to 43 characters and 16
     * bytes to 22.
     */
    private fun b64url(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    /** Build the /authorize URL with a PKCE challenge. The caller stores verifier + state. */
    fun authRequest(): AuthRequest {
        val rng = SecureRandom()
        // 32 random bytes give a 43-character verifier.
        val verifierBytes = ByteArray(32).also { rng.nextBytes(it) }
        val verifier = b64url(verifierBytes)
        val state = b64url(ByteArray(16).also { rng.nextBytes(it) })
        // The challenge is the base64url SHA-256 of the verifier's text, matching the S256 method
        // sent below.
        val challenge = b64url(
            MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()),
        )
        // The Uri builder encodes each query value, and select_account makes the account picker
        // appear.
        val url = Uri.parse(AUTHORIZE_URL).buildUpon()
            .appendQueryParameter("client_id", clientId())
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("redirect_uri", REDIRECT_URI)
            .appendQueryParameter("response_mode", "query")
            .appendQueryParameter("scope", SCOPE)
            .appendQueryParameter("code_challenge", challenge)
            .appendQueryParameter("code_challenge_method", "S256")
            .appendQueryParameter("state", state)
            .appendQueryParameter("prompt", "select_account")
            .build().toString()
        return AuthRequest(url, verifier, state)
    }

    /**
     * req must be the AuthRequest whose URL the user opened, since its verifier has to hash to the
     * challenge sent there; state is not checked here.
     */
    fun exchangeCode(code: String, req: AuthRequest): MsaTokens {
        val res = Http.postForm(TOKEN_URL, mapOf(
            "client_id" to clientId(),
            "grant_type" to "authorization_code",
            "code" to code,
            "redirect_uri" to REDIRECT_URI,
            "code_verifier" to req.verifier,
            "scope" to SCOPE,
        ))
        // The body is parsed before the status check so the failure message can use
        // error_description, falling back to error.
        val j = runCatching { JSONObject(res.body) }.getOrElse { JSONObject() }
        if (!res.ok) throw AuthException(
            "Microsoft sign-in failed (${res.status} ${j.optString("error_description", j.optString("error"))})",
        )
        return MsaTokens(j.getString("access_token"), j.optString("refresh_token", ""))
    }

    /**
     * The returned refresh token falls back to the one passed in when the response omits it.
     */
    fun refresh(refreshToken: String): MsaTokens {
        val res = Http.postForm(TOKEN_URL, mapOf(
            "grant_type" to "refresh_token",
            "client_id" to clientId(),
            "refresh_token" to refreshToken,
            "scope" to SCOPE,
        ))
        // Any non-ok status is reported as an expired session, without reading the body.
        if (!res.ok) throw AuthException("Session expired - sign in again (${res.status})")
        val j = JSONObject(res.body)
        return MsaTokens(j.getString("access_token"), j.optString("refresh_token", refreshToken))
    }

    /** Reads the user hash (uhs) from an Xbox auth response. */
    private fun userHash(json: JSONObject): String {
        // Follows DisplayClaims.xui[0].uhs; a missing level at any point gives null and then the
        // exception.
        val uhs = json.optJSONObject("DisplayClaims")
            ?.optJSONArray("xui")?.optJSONObject(0)?.optString("uhs")
        if (uhs.isNullOrEmpty()) throw AuthException("Xbox response has no user hash")
        return uhs
    }

    /**
     * Returns (Xbox token, user hash); the Microsoft token goes in as "d=" plus the token.
     */
    fun authenticateXboxLive(msaAccessToken: String): Pair<String, String> {
        val body = JSONObject()
            .put("Properties", JSONObject()
                .put("AuthMethod", "RPS")
                .put("SiteName", "user.auth.xboxlive.com")
                .put("RpsTicket", "d=$msaAccessToken"))
            .put("RelyingParty", "http://auth.xboxlive.com")
            .put("TokenType", "JWT")
        val res = Http.postJson(XBL_AUTH_URL, body.toString())
        if (!res.ok) throw AuthException("Xbox Live sign-in failed (${res.status})")
        val j = JSONObject(res.body)
        // A missing Token throws JSONException, not AuthException.
        return Pair(j.getString("Token"), userHash(j))
    }

    /**
     * Takes the Xbox token from authenticateXboxLive and returns (XSTS token, user hash).
     */
    fun authorizeXsts(xblToken: String): Pair<String, String> {
        val body = JSONObject()
            .put("Properties", JSONObject()
                .put("SandboxId", "RETAIL")
                .put("UserTokens", JSONArray().put(xblToken)))
            .put("RelyingParty", "rp://api.minecraftservices.com/")
            .put("TokenType", "JWT")
        val res = Http.postJson(XSTS_AUTH_URL, body.toString())
        val j = runCatching { JSONObject(res.body) }.getOrElse { JSONObject() }
        if (!res.ok) {
            // XErr is numeric in practice; whole doubles render without the ".0" noise.
            val xerr = j.opt("XErr")?.let {
                // E.g. an XErr parsed as Long 2148916233, or as a double of the same value, both
                // format to "2148916233"; string values pass through unchanged.
                if (it is Number) String.format("%.0f", it.toDouble()) else it.toString()
            } ?: ""
            // xerr is empty when XErr is absent or the body was not JSON, which gives the plain
            // status message.
            val msg = when (xerr) {
                XERR_NO_XBOX_ACCOUNT ->
                    "This Microsoft account has no Xbox profile. Sign in at minecraft.net once to create one."
                XERR_CHILD_ACCOUNT ->
                    "This account is a child account and must be added to a Microsoft family first."
                "" -> "Xbox authorization failed (${res.status})"
                else -> "Xbox authorization failed (${res.status}, XErr $xerr)"
            }
            throw AuthException(msg)
        }
        return Pair(j.getString("Token"), userHash(j))
    }

    /** XSTS uhs + token → Minecraft access token. Returns Pair(token, expiresInSec). */
    fun loginWithXbox(userHash: String, xstsToken: String): Pair<String, Long> {
        // The identity token is "XBL3.0 x=<uhs>;<XSTS token>".
        val body = JSONObject().put("identityToken", "XBL3.0 x=$userHash;$xstsToken")
        val res = Http.postJson(MC_LOGIN_URL, body.toString())
        if (!res.ok) throw AuthException("Minecraft sign-in failed (${res.status})")
        val j = JSONObject(res.body)
        // expires_in defaults to 86400 s when absent.
        return Pair(j.getString("access_token"), j.optLong("expires_in", 86400))
    }

    /** (uuid-with-dashes, username). */
    fun fetchProfile(mcAccessToken: String): Pair<String, String> {
        val res = Http.get(MC_PROFILE_URL, mapOf("Authorization" to "Bearer $mcAccessToken"))
        // 404 is checked before ok so an account without the game gets its own message.
        if (res.status == 404) throw AuthException("This account does not own Minecraft.")
        if (!res.ok) throw AuthException("Couldn't fetch the profile (${res.status})")
        val j = JSONObject(res.body)
        val uuid = j.getString("id")
        return Pair(dashUuid(uuid), j.getString("name"))
    }

    /**
     * A 32-character id with no dashes is split 8-4-4-4-12; any other input is returned unchanged.
     */
    fun dashUuid(u: String): String =
        if (u.length == 32 && !u.contains('-'))
            "${u.substring(0, 8)}-${u.substring(8, 12)}-${u.substring(12, 16)}-" +
                "${u.substring(16, 20)}-${u.substring(20)}"
        else u

    /** Run the whole chain from a fresh MSA token. The result carries the MS refresh token. */
    fun completeLogin(msa: MsaTokens): Account {
        val xbl = authenticateXboxLive(msa.accessToken)
        val xsts = authorizeXsts(xbl.first)
        // Pair order is (token, hash), so the hash is second and the token first here.
        val mc = loginWithXbox(xsts.second, xsts.first)
        val (uuid, name) = fetchProfile(mc.first)
        // The relative expiry becomes an absolute time measured when the chain finishes.
        return Account(
            name = name,
            uuid = uuid,
            mcAccessToken = mc.first,
            mcExpiresAtMs = System.currentTimeMillis() + mc.second * 1000,
            msaRefreshToken = msa.refreshToken,
        )
    }

    /** Return `a` itself if its MC token is good, else rebuild from the stored MSA refresh token. */
    fun ensureFresh(a: Account): Account {
        // Ten-minute margin: 11 minutes left returns a unchanged, 9 minutes left rebuilds.
        if (a.mcExpiresAtMs - System.currentTimeMillis() > 10 * 60 * 1000) return a
        if (a.msaRefreshToken.isEmpty()) throw AuthException("Session expired - sign in again")
        // The result may carry a new refresh token, so callers must keep the returned Account
        // instead of a.
        return completeLogin(refresh(a.msaRefreshToken))
    }
}
