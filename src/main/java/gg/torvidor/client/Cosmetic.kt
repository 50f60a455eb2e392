/*
 * Builds Cosmetic values from JSON, treating empty strings and the text "null" as absent and
 * filling the slot and preview URL from fallback keys.
 */
package gg.torvidor.client

import org.json.JSONObject

data class Cosmetic(
    val id: String,
    val name: String,
    val kind: String,
    val slot: String,
    val previewUrl: String?,
    val description: String,
) {
    companion object {
        fun parse(o: JSONObject): Cosmetic {
            val kind = o.optString("kind")
            // A missing slot falls back to the kind; animated capes share the cape slot.
            val slot = o.optString("slot").takeIf { it.isNotEmpty() && it != "null" }
                ?: if (kind == "animated_cape") "cape" else kind
            // Tries preview_url, then texture_url, then asset_url only if it ends in .png; with
            // none usable, previewUrl is null.
            val previewUrl = parseUrl(o, "preview_url")
                ?: parseUrl(o, "texture_url")
                ?: parseUrl(o, "asset_url")?.takeIf { it.endsWith(".png") }
            return Cosmetic(
                id = o.optString("id"),
                name = o.optString("name"),
                kind = kind,
                slot = slot,
                previewUrl = previewUrl,
                description = o.optString("description").let { if (it == "null") null else it } ?: "",
            )
        }

        /**
         * optString gives an empty string for a missing key, so absent, empty and "null" values
         * all return null.
         */
        internal fun parseUrl(json: JSONObject, key: String): String? =
            json.optString(key).takeIf { it.isNotEmpty() && it != "null" }
    }
}
