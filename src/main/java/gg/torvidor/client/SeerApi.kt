package gg.torvidor.client

import org.json.JSONArray
import org.json.JSONObject

/**
 * Seer's web API. Calls block, so run them off the main thread. The session lives in [Store]; an
 * expired access token is renewed with the refresh token, and a refused renewal ends the session.
 */
class SeerApi(private val store: Store, private val onSessionEnded: () -> Unit = {}) {
    /** The server wants a second-factor code; the message says why. */
    class TwoFactorRequired(msg: String) : Exception(msg)

    class ApiException(msg: String) : Exception(msg)

    // Kept in memory too, so a logout started just before the store is cleared still has its token.
    @Volatile private var session: SeerSession? = null

    private fun url(path: String) = BuildConfig.API_BASE + path

    private fun body(res: Http.Response): JSONObject = runCatching { JSONObject(res.body) }.getOrElse { JSONObject() }

    private fun fail(res: Http.Response): Nothing =
        throw ApiException(body(res).optString("message").ifEmpty { "Seer is unavailable (${res.status})" })

    private fun keep(j: JSONObject): SeerSession = SeerSession(
        j.getString("access_token"), j.getString("refresh_token"),
        System.currentTimeMillis() / 1000 + j.optLong("expires_in", 3600),
    ).also { session = it; store.saveSeerSession(it) }

    fun login(email: String, password: String, code: String?): Me {
        val req = JSONObject().put("email", email).put("password", password).put("code", code ?: JSONObject.NULL)
        val res = Http.postJson(url("/auth/login"), req.toString())
        if (!res.ok) {
            val j = body(res)
            if (j.optString("error") == "two_factor_required") throw TwoFactorRequired(j.optString("message"))
            fail(res)
        }
        val j = body(res)
        keep(j)
        return Me.parse(j.getJSONObject("user"))
    }

    private fun current(): SeerSession =
        session ?: store.seerSession()?.also { session = it } ?: throw ApiException("Sign in again.")

    private fun refresh(old: SeerSession): SeerSession {
        val res = Http.postJson(url("/auth/refresh"), JSONObject().put("refresh_token", old.refreshToken).toString())
        if (res.ok) return keep(body(res))
        if (res.status in 400..499) end(old)
        fail(res)
    }

    private fun end(old: SeerSession) {
        if (session == old) session = null
        if (store.seerSession() == old) { store.saveSeerSession(null); onSessionEnded() }
    }

    /** Sends an authorized request, renewing the session once when the token has expired or is refused. */
    private fun call(path: String, post: JSONObject? = null): JSONObject {
        var s = current()
        if (s.expiresAtSec <= System.currentTimeMillis() / 1000 + 30) s = refresh(s)
        fun send(t: SeerSession): Http.Response {
            val auth = mapOf("Authorization" to "Bearer ${t.accessToken}")
            return if (post == null) Http.get(url(path), auth) else Http.postJson(url(path), post.toString(), auth)
        }
        var res = send(s)
        if (res.status == 401) res = send(refresh(s))
        if (!res.ok) fail(res)
        return body(res)
    }

    fun logout() {
        val s = session ?: store.seerSession() ?: return
        end(s)
        runCatching { Http.postJson(url("/auth/logout"), "{}", mapOf("Authorization" to "Bearer ${s.accessToken}")) }
    }

    fun me(): Me = Me.parse(call("/me"))

    fun news(): List<NewsItem> = call("/news").getJSONArray("items").objects().map {
        NewsItem(
            it.getString("id"), it.getString("title"), it.optString("summary"),
            Cosmetic.parseUrl(it, "image_url"), Cosmetic.parseUrl(it, "link_url"), it.getString("published_at"),
        )
    }

    fun friends(): FriendsSnapshot {
        val j = call("/friends")
        fun requests(key: String) = j.getJSONArray(key).objects().map {
            FriendRequest(it.getString("id"), it.getString("user_id"), it.getString("name"))
        }
        val friends = j.getJSONArray("friends").objects().map {
            Friend(it.getString("user_id"), it.getString("name"), it.optString("status", "offline"), Cosmetic.parseUrl(it, "server"),
                Cosmetic.parseUrl(it, "avatar_url"))
        }
        return FriendsSnapshot(friends, requests("incoming"), requests("outgoing"))
    }

    /** Sends a friend request; answers "friends" when the other user had already asked. */
    fun sendFriendRequest(username: String): String =
        call("/friends/requests", JSONObject().put("username", username)).optString("status")

    fun friendAnswer(requestId: String, accept: Boolean) {
        call("/friends/requests/$requestId/answer", JSONObject().put("accept", accept))
    }

    fun cancelFriendRequest(requestId: String) {
        call("/friends/requests/$requestId/cancel", JSONObject())
    }

    fun removeFriend(userId: String) {
        call("/friends/$userId/remove", JSONObject())
    }

    fun cosmeticsCatalog(): List<Cosmetic> = call("/cosmetics/catalog").getJSONArray("items").objects().map(Cosmetic::parse)

    fun myCosmetics(): MyCosmetics = MyCosmetics.parse(call("/cosmetics/me"))

    /** Equips [cosmeticId] in [slot], or empties the slot when it is null. */
    fun equip(slot: String, cosmeticId: String?): MyCosmetics =
        MyCosmetics.parse(call("/cosmetics/equip", JSONObject().put("slot", slot).put("cosmetic_id", cosmeticId ?: JSONObject.NULL)))

    /** A one-time code with which the game signs in to Seer. */
    fun gameHandoffCode(): String = call("/game/handoff", JSONObject()).getString("code")

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
}
