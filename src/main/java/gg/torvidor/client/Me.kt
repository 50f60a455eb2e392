/*
 * Builds an account snapshot from a JSON object, reading absent fields as empty strings or false.
 * The avatar URL becomes null when it is blank or the text "null". Linked Minecraft accounts
 * become uuid-to-name pairs.
 */
package gg.torvidor.client

import org.json.JSONObject

data class Me(
    val id: String,
    val email: String,
    val displayName: String,
    val avatarUrl: String?,
    val earlySupporter: Boolean,
    val presenceShareServer: Boolean,
    val minecraft: List<Pair<String, String>>,
) {
    companion object {
        fun parse(o: JSONObject): Me {
            // Either key is accepted for the account list; when neither is present, mc is null and
            // the list below comes out empty.
            val mc = o.optJSONArray("minecraft_accounts") ?: o.optJSONArray("minecraft")
            // Prefer the small avatar, falling back to the full-size one when the small one is
            // empty or null.
            val avatar = Cosmetic.parseUrl(o, "avatar_url_small") ?: o.optString("avatar_url")
            return Me(
                id = o.optString("id"),
                email = o.optString("email"),
                displayName = o.optString("display_name"),
                avatarUrl = avatar.takeIf { it.isNotEmpty() && it != "null" },
                earlySupporter = o.optBoolean("early_supporter"),
                presenceShareServer = o.optBoolean("presence_share_server"),
                minecraft = (0 until (mc?.length() ?: 0)).map {
                    // mc cannot be null here because the range is empty when it is.
                    val a = mc!!.getJSONObject(it)
                    a.optString("uuid") to a.optString("name")
                },
            )
        }
    }
}
