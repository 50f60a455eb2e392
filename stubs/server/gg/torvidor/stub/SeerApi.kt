// Stand-in for the Seer API (api.launcher.example/v1): sign-in with a second factor, rotating
// sessions, news, friends and requests, cosmetics and game hand-off codes, kept in memory.
// Seed data (the tests rely on it):
//   id        username  email                 password        2FA code  presence
//   u-alex    alex      alex@seer.example     alex-pass-1     246810    online, early supporter
//   u-sam     sam       sam@seer.example      sam-pass-1      -         online
//   u-jordan  jordan    jordan@seer.example   jordan-pass-1   -         in_game on "Seer Hub"
//   u-riley   riley     riley@seer.example    riley-pass-1    -         offline
//   friends: alex+jordan, alex+riley; no friend requests.
//   cosmetics: cape_ember, cape_tide (slot cape), cape_aurora (kind animated_cape, no slot key),
//     wings_dusk (back_bling), hood_seer (hat). alex owns cape_ember, cape_aurora, wings_dusk with
//     cape_ember equipped; sam owns all five, none equipped; jordan and riley own none.
//   Access tokens last 3600 s.
package gg.torvidor.stub

import org.json.JSONObject
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit

internal class SeerApi {
    companion object {
        const val HOST = "api.launcher.example"
        const val TTL = 3600
        val SLOTS = listOf("cape", "back_bling", "hat")
    }

    class User(val id: String, val name: String, val email: String, val password: String, val code: String?, var status: String, var server: String?, val early: Boolean) {
        val friends = mutableSetOf<User>()
        val owned = mutableSetOf<String>()
        val equipped = linkedMapOf<String, String>()
        val codes = mutableListOf<String>()
    }
    class Session(val user: User, val access: String, val refresh: String, var expires: Long)
    class Request(val id: String, val from: User, val to: User)
    class Item(val id: String, val name: String, val kind: String, val slot: String, val description: String)

    private val users = listOf(
        User("u-alex", "alex", "alex@seer.example", "alex-pass-1", "246810", "online", null, true),
        User("u-sam", "sam", "sam@seer.example", "sam-pass-1", null, "online", null, false),
        User("u-jordan", "jordan", "jordan@seer.example", "jordan-pass-1", null, "in_game", "Seer Hub", false),
        User("u-riley", "riley", "riley@seer.example", "riley-pass-1", null, "offline", null, false),
    )
    private val items = listOf(
        Item("cape_ember", "Ember Cape", "cape", "cape", "Slow-burning embers."),
        Item("cape_tide", "Tide Cape", "cape", "cape", "Deep blue and a little damp."),
        Item("cape_aurora", "Aurora Cape", "animated_cape", "cape", "Northern lights that ripple."),
        Item("wings_dusk", "Dusk Wings", "wings", "back_bling", "Wings in evening colours."),
        Item("hood_seer", "Seer's Hood", "hat", "hat", "See what's coming."),
    ).associateBy { it.id }
    private val sessions = HashMap<String, Session>()
    private val refreshes = HashMap<String, Session>()
    private val requests = mutableListOf<Request>()
    private var nextRequest = 1
    private val news = Instant.now().truncatedTo(ChronoUnit.SECONDS).let { t ->
        ja(listOf(
            Triple("Seer 1.4 is out", "Faster installs and a friends panel.", Duration.ofHours(2)),
            Triple("Winter capes", "Three new capes this week.", Duration.ofHours(27)),
            Triple("Maintenance done", "Sign-in is back to full speed.", Duration.ofDays(5)),
        ).mapIndexed { i, (title, summary, ago) ->
            jo("id" to "n${i + 1}", "title" to title, "summary" to summary, "image_url" to null,
                "link_url" to "https://launcher.example/news/n${i + 1}", "published_at" to t.minus(ago).toString())
        })
    }

    init {
        val (alex, sam, jordan, riley) = users
        befriend(alex, jordan)
        befriend(alex, riley)
        alex.owned += listOf("cape_ember", "cape_aurora", "wings_dusk")
        alex.equipped["cape"] = "cape_ember"
        sam.owned += items.keys
    }

    private fun byName(n: String) = users.find { it.name.equals(n, true) }
    private fun befriend(a: User, b: User) { a.friends += b; b.friends += a }

    @Synchronized fun expireAccessTokens() = sessions.values.forEach { it.expires = 0 }
    @Synchronized fun handoffCodes(username: String) = byName(username)?.codes?.toList().orEmpty()
    @Synchronized fun setPresence(username: String, status: String, server: String?) {
        byName(username)?.let { it.status = status; it.server = server }
    }

    @Synchronized fun route(c: Call): Reply? {
        if (!c.path.startsWith("/v1/")) return null
        val p = c.path.removePrefix("/v1")
        val seg = p.split('/').drop(1)
        val get = c.method == "GET"
        val post = c.method == "POST"
        val s = c.bearer?.let { sessions[it] }
        fun need(f: (User) -> Reply) =
            s?.takeIf { it.expires > now() }?.let { f(it.user) } ?: err(401, "unauthorized", "Sign in again.")
        return when {
            post && p == "/auth/login" -> login(c.json)
            post && p == "/auth/refresh" -> refreshes.remove(c.json.str("refresh_token").orEmpty())?.let { old ->
                sessions.remove(old.access)
                ok(issue(old.user))
            } ?: err(401, "invalid_grant", "Your session has ended. Sign in again.")
            post && p == "/auth/logout" -> if (s == null) err(401, "unauthorized", "Sign in again.") else {
                sessions.remove(s.access)
                refreshes.remove(s.refresh)
                ok(JSONObject())
            }
            get && p == "/me" -> need { ok(me(it)) }
            get && p == "/news" -> ok(jo("items" to news))
            get && p == "/friends" -> need { ok(friends(it)) }
            post && p == "/friends/requests" -> need { addFriend(it, c.json.str("username")?.trim().orEmpty()) }
            post && seg.size == 4 && seg[0] == "friends" && seg[1] == "requests" && seg[3] in setOf("answer", "cancel") -> need { u ->
                val r = requests.find { it.id == seg[2] && (if (seg[3] == "answer") it.to else it.from) == u }
                    ?: return@need missing("That request is gone.")
                requests -= r
                val accept = seg[3] == "answer" && c.json.optBoolean("accept")
                if (accept) befriend(r.from, r.to)
                ok(jo("status" to if (accept) "friends" else if (seg[3] == "answer") "declined" else "cancelled"))
            }
            post && seg.size == 3 && seg[0] == "friends" && seg[2] == "remove" -> need { u ->
                val f = u.friends.find { it.id == seg[1] } ?: return@need missing("Not on your friends list.")
                u.friends -= f
                f.friends -= u
                ok(jo("status" to "removed"))
            }
            get && p == "/cosmetics/catalog" -> ok(jo("items" to ja(items.values.map {
                jo("id" to it.id, "name" to it.name, "kind" to it.kind, "preview_url" to null, "description" to it.description)
                    .apply { if (it.kind != "animated_cape") put("slot", it.slot) }
            })))
            get && p == "/cosmetics/me" -> need { ok(cosmetics(it)) }
            post && p == "/cosmetics/equip" -> need { equip(it, c.json) }
            post && p == "/game/handoff" -> need { u -> token(18).also { u.codes += it }.let { ok(jo("code" to it)) } }
            else -> null
        }
    }

    private fun login(j: JSONObject): Reply {
        val email = j.str("email")?.trim().orEmpty()
        val pw = j.str("password").orEmpty()
        if (email.isEmpty() || pw.isBlank()) return bad("Enter your email and password.")
        val u = users.find { it.email.equals(email, true) }
        if (u == null || u.password != pw) return err(401, "invalid_credentials", "Wrong email or password.")
        val code = j.str("code")?.trim().orEmpty()
        if (u.code != null && code.isEmpty()) return err(401, "two_factor_required", "Enter the code from your authenticator app.")
        if (u.code != null && code != u.code) return err(401, "two_factor_required", "That code didn't work. Try again.")
        return ok(issue(u))
    }

    private fun issue(u: User): JSONObject {
        val s = Session(u, "sat_" + token(), "srt_" + token(), now() + TTL * 1000L)
        sessions[s.access] = s
        refreshes[s.refresh] = s
        return jo("access_token" to s.access, "refresh_token" to s.refresh, "expires_in" to TTL, "user" to me(u))
    }

    private fun me(u: User) = jo(
        "id" to u.id, "email" to u.email, "display_name" to u.name.replaceFirstChar { it.uppercase() }, "avatar_url" to null,
        "early_supporter" to u.early, "presence_share_server" to true, "minecraft_accounts" to ja(emptyList()),
    )

    private fun friends(u: User) = jo(
        "friends" to ja(u.friends.sortedBy { it.name }.map {
            jo("user_id" to it.id, "name" to it.name, "status" to it.status,
                "server" to it.server?.takeIf { _ -> it.status == "in_game" }, "avatar_url" to null)
        }),
        "incoming" to ja(requests.filter { it.to == u }.map { req(it.id, it.from) }),
        "outgoing" to ja(requests.filter { it.from == u }.map { req(it.id, it.to) }),
    )

    private fun req(id: String, o: User) = jo("id" to id, "user_id" to o.id, "name" to o.name)
    private fun bad(m: String) = err(400, "invalid_request", m)
    private fun missing(m: String) = err(404, "not_found", m)
    private fun conflict(m: String) = err(409, "conflict", m)

    private fun addFriend(u: User, name: String): Reply {
        if (name.isEmpty()) return bad("Enter a username.")
        val o = byName(name) ?: return missing("No Seer user named $name.")
        if (o == u) return bad("You can't add yourself.")
        if (o in u.friends) return conflict("You're already friends with ${o.name}.")
        if (requests.any { it.from == u && it.to == o }) return conflict("You already sent ${o.name} a request.")
        val back = requests.find { it.from == o && it.to == u }
        if (back == null) return Request("r${nextRequest++}", u, o).let { requests += it; ok(jo("status" to "sent", "id" to it.id)) }
        requests -= back
        befriend(u, o)
        return ok(jo("status" to "friends"))
    }

    private fun cosmetics(u: User) = jo("owned" to ja(u.owned), "equipped" to JSONObject().apply { u.equipped.forEach { (k, v) -> put(k, v) } })

    private fun equip(u: User, j: JSONObject): Reply {
        val slot = j.str("slot")?.trim().orEmpty()
        if (slot !in SLOTS) return bad("Pick a slot: cape, back_bling or hat.")
        val id = j.str("cosmetic_id")
        if (id == null) u.equipped.remove(slot) else {
            val item = items[id] ?: return bad("There's no cosmetic called $id.")
            if (id !in u.owned) return err(403, "not_owned", "You don't own ${item.name}.")
            if (item.slot != slot) return bad("${item.name} doesn't go in the $slot slot.")
            u.equipped[slot] = id
        }
        return ok(cosmetics(u))
    }
}
