// Stand-in for the game-account sign-in chain: the account provider's sign-in page and OAuth
// endpoints (authorize with PKCE, token, device code and its link page), the user-token and XSTS
// services, and the game services' login and profile. Every code and token is issued and checked
// here; any client_id is accepted.
// Seed accounts (the tests rely on them):
//   player@outlook.example / mc-pass-1: gamer profile, owns the game as SeerPlayer, id 5eed0000c0de4a11b0a7d00dfeedbeef
//   noxbox@outlook.example / mc-pass-2: no gamer profile (XSTS answers XErr 2148916233)
//   nogame@outlook.example / mc-pass-3: gamer profile, doesn't own the game (profile 404)
package gg.torvidor.stub

import org.json.JSONObject
import java.security.MessageDigest
import java.util.Base64

internal class GameSignIn {
    companion object {
        val HOSTS = setOf("login.microsoftonline.com", "www.microsoft.com", "user.auth.xboxlive.com", "xsts.auth.xboxlive.com", "api.minecraftservices.com")
        private const val LETTERS = "BCDFGHJKLMNPQRSTVWXZ23456789"
    }

    class Account(val email: String, val password: String, val gamer: Boolean, val game: Boolean, val uhs: String, val player: String = "", val uuid: String = "")
    class AuthCode(val client: String, val redirect: String, val challenge: String, val account: Account)
    class Device(val code: String, val userCode: String, val expires: Long) {
        var account: Account? = null
        var declined = false
    }
    class Tok(val account: Account, val expires: Long)

    private val accounts = listOf(
        Account("player@outlook.example", "mc-pass-1", true, true, "2535405290133001", "SeerPlayer", "5eed0000c0de4a11b0a7d00dfeedbeef"),
        Account("noxbox@outlook.example", "mc-pass-2", false, false, "2535405290133002"),
        Account("nogame@outlook.example", "mc-pass-3", true, false, "2535405290133003"),
    )
    private val codes = HashMap<String, AuthCode>()
    private val msAccess = HashMap<String, Tok>()
    private val msRefresh = HashMap<String, Account>()
    private val devices = HashMap<String, Device>()
    private val xbl = HashMap<String, Account>()
    private val xsts = HashMap<String, Account>()
    private val game = HashMap<String, Tok>()

    @Synchronized fun route(c: Call): Reply? {
        val get = c.method == "GET"
        val post = c.method == "POST"
        val ms = Regex("/[^/]+/oauth2/v2\\.0/(\\w+)").matchEntire(c.path)?.groupValues?.get(1)
        return when (c.host) {
            "login.microsoftonline.com" -> when {
                ms == "authorize" && get -> signInPage(c.query, null)
                ms == "authorize" && post -> authorize(c.form)
                ms == "token" && post -> grant(c.form)
                ms == "devicecode" && post -> deviceCode(c.form)
                else -> null
            }
            "www.microsoft.com" -> if (c.path != "/link") null else if (post) link(c.form) else linkPage(c.query["otc"].orEmpty(), null, 200)
            "user.auth.xboxlive.com" -> if (post && c.path == "/user/authenticate") userToken(c.json) else null
            "xsts.auth.xboxlive.com" -> if (post && c.path == "/xsts/authorize") xstsToken(c.json) else null
            else -> if (post && c.path == "/authentication/login_with_xbox") gameLogin(c.json) else if (get && c.path == "/minecraft/profile") profile(c.bearer) else null
        }
    }

    private fun check(user: String?, pw: String?) = accounts.find { it.email.equals(user?.trim(), true) && it.password == pw }

    private fun form(action: String, error: String?, fields: String, deny: String) = (error?.let { "<p role=alert>${esc(it)}</p>" } ?: "") +
        "<form method=post action=$action>$fields<p><label>Email<br><input name=username type=email></label></p>" +
        "<p><label>Password<br><input name=password type=password></label></p>" +
        "<p><button type=submit>Sign in</button> <button type=submit name=deny value=1>$deny</button></p></form>"

    /**
     * Both a challenge and the S256 method are required here; the real authorize endpoint also
     * accepts the plain method.
     */
    private fun validRequest(q: Map<String, String>) = !q["client_id"].isNullOrBlank() && !q["redirect_uri"].isNullOrBlank() &&
        q["response_type"] == "code" && !q["code_challenge"].isNullOrBlank() && q["code_challenge_method"] == "S256"

    private fun signInPage(q: Map<String, String>, error: String?): Reply {
        if (!validRequest(q)) return html(400, "Sign-in problem", "<p>The app sent an incomplete sign-in request.</p>")
        val hidden = q.filterKeys { it !in setOf("username", "password", "deny") }.entries
            .joinToString("") { (k, v) -> "<input type=hidden name=\"${esc(k)}\" value=\"${esc(v)}\">" }
        return html(200, "Sign in", form("authorize", error, hidden, "Cancel"))
    }

    private fun authorize(f: Map<String, String>): Reply {
        if (!validRequest(f)) return signInPage(f, null)
        val to = f.getValue("redirect_uri")
        fun back(p: String) = redirect(to + (if ('?' in to) "&" else "?") + p + (f["state"]?.let { "&state=" + enc(it) } ?: ""))
        if (f["deny"] == "1") return back("error=access_denied&error_description=" + enc("The user declined to sign in."))
        val a = check(f["username"], f["password"]) ?: return signInPage(f, "Your account or password is incorrect.")
        val code = "M.C5_" + token()
        codes[code] = AuthCode(f.getValue("client_id"), to, f.getValue("code_challenge"), a)
        return back("code=" + enc(code))
    }

    private fun s256(v: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(v.toByteArray(Charsets.US_ASCII)))

    private fun oauthError(error: String, description: String) = json(400, jo("error" to error, "error_description" to description))

    private fun grant(f: Map<String, String>): Reply = when (f["grant_type"]) {
        "authorization_code" -> {
            val ac = codes.remove(f["code"].orEmpty())
            when {
                ac == null -> oauthError("invalid_grant", "The code is invalid or was already used.")
                f["redirect_uri"] != ac.redirect -> oauthError("invalid_grant", "redirect_uri doesn't match.")
                // A redemption without client_id passes here, while the real token endpoint
                // requires client_id on every token request.
                f["client_id"] != null && f["client_id"] != ac.client -> oauthError("invalid_grant", "The code was issued to another client.")
                s256(f["code_verifier"].orEmpty()) != ac.challenge -> oauthError("invalid_grant", "code_verifier doesn't match code_challenge.")
                else -> ok(msTokens(ac.account))
            }
        }
        "refresh_token" -> msRefresh.remove(f["refresh_token"].orEmpty())?.let { ok(msTokens(it)) }
            ?: oauthError("invalid_grant", "The refresh token is invalid or expired.")
        "urn:ietf:params:oauth:grant-type:device_code" -> {
            val d = devices[f["device_code"].orEmpty()]
            val a = d?.account
            when {
                d == null || d.expires < now() -> oauthError("expired_token", "The device code has expired.")
                d.declined -> oauthError("authorization_declined", "The user declined to sign in.")
                a == null -> oauthError("authorization_pending", "The user hasn't signed in yet.")
                else -> ok(msTokens(a)).also { devices.remove(d.code) }
            }
        }
        else -> oauthError("unsupported_grant_type", "Unsupported grant_type.")
    }

    private fun msTokens(a: Account): JSONObject {
        val access = "EwA" + token(32)
        val refresh = "M.R3_" + token(32)
        msAccess[access] = Tok(a, now() + 3_600_000)
        msRefresh[refresh] = a
        return jo("access_token" to access, "refresh_token" to refresh, "expires_in" to 3600, "token_type" to "Bearer")
    }

    private fun deviceCode(f: Map<String, String>): Reply {
        if (f["client_id"].isNullOrBlank()) return oauthError("invalid_request", "client_id is required.")
        val uc = (1..8).map { LETTERS[rng.nextInt(LETTERS.length)] }.joinToString("")
        val d = Device("DAQABAAEAAA" + token(48), uc, now() + 900_000)
        devices[d.code] = d
        return ok(jo("user_code" to uc, "device_code" to d.code, "verification_uri" to "https://www.microsoft.com/link", "interval" to 1, "expires_in" to 900))
    }

    private fun linkPage(otc: String, error: String?, status: Int) =
        html(status, "Enter code", form("link", error, "<p><label>Code<br><input name=otc value=\"${esc(otc)}\"></label></p>", "Decline"))

    private fun link(f: Map<String, String>): Reply {
        val otc = f["otc"].orEmpty()
        val key = otc.uppercase().filter { it.isLetterOrDigit() }
        val d = devices.values.find { it.userCode == key && it.expires > now() && it.account == null && !it.declined }
            ?: return linkPage(otc, "That code wasn't found or has expired.", 400)
        if (f["deny"] == "1") return html(200, "Sign-in declined", "<p>You can close this page.</p>").also { d.declined = true }
        val a = check(f["username"], f["password"]) ?: return linkPage(otc, "Your account or password is incorrect.", 200)
        d.account = a
        return html(200, "You're signed in", "<p>Signed in as ${esc(a.email)}. Go back to your device.</p>")
    }

    private fun issueXToken(store: HashMap<String, Account>, a: Account) = token(48).let {
        store[it] = a
        // Replies carry only Token and DisplayClaims, and the stored tokens never expire; real
        // Xbox Live token replies also give IssueInstant and NotAfter, and their tokens lapse.
        ok(jo("Token" to it, "DisplayClaims" to jo("xui" to ja(listOf(jo("uhs" to a.uhs))))))
    }

    private fun userToken(j: JSONObject): Reply {
        val p = j.optJSONObject("Properties")
        if (j.optString("RelyingParty") != "http://auth.xboxlive.com" || p == null) return json(400, JSONObject())
        val t = msAccess[p.optString("RpsTicket").removePrefix("d=")]?.takeIf { it.expires > now() } ?: return json(401, JSONObject())
        return issueXToken(xbl, t.account)
    }

    private fun xstsToken(j: JSONObject): Reply {
        val p = j.optJSONObject("Properties")
        if (j.optString("RelyingParty") != "rp://api.minecraftservices.com/" || p == null) return json(400, JSONObject())
        val a = p.optJSONArray("UserTokens")?.optString(0)?.let { xbl[it] } ?: return json(401, JSONObject())
        if (!a.gamer) return json(401, jo("Identity" to "0", "XErr" to 2148916233L, "Message" to "", "Redirect" to "https://start.ui.xboxlive.com/CreateAccount"))
        return issueXToken(xsts, a)
    }

    private fun gameLogin(j: JSONObject): Reply {
        val m = Regex("XBL3\\.0 x=([^;]+);(.+)").matchEntire(j.optString("identityToken"))
        val a = m?.let { xsts[it.groupValues[2]] }?.takeIf { it.uhs == m.groupValues[1] } ?: return json(401, jo("error" to "UNAUTHORIZED"))
        val t = token(48)
        game[t] = Tok(a, now() + 86_400_000)
        return ok(jo("access_token" to t, "expires_in" to 86400, "token_type" to "Bearer"))
    }

    private fun profile(bearer: String?): Reply {
        val a = bearer?.let { game[it] }?.takeIf { it.expires > now() }?.account ?: return json(401, jo("error" to "UNAUTHORIZED"))
        // Real profile answers also list the player's skins and capes; this one gives only id and
        // name.
        return if (a.game) ok(jo("id" to a.uuid, "name" to a.player)) else json(404, jo("path" to "/minecraft/profile", "error" to "NOT_FOUND"))
    }
}
