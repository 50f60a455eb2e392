package gg.torvidor.client

import org.json.JSONObject

/**
 * The user's owned and equipped cosmetic state.
 *
 * `owned` entries may be bare id strings or objects carrying an `id` field.
 * Any field may be absent.
 */
data class MyCosmetics(
    val owned: Set<String>,
    val equipped: Map<String, String>,
) {
    companion object {
        fun parse(o: JSONObject): MyCosmetics {
            val ownedArr = o.optJSONArray("owned")
            // Items that are neither strings nor objects are dropped, as are objects with an empty
            // id. The set collapses duplicates.
            val owned = (0 until (ownedArr?.length() ?: 0)).mapNotNull { i ->
                when (val item = ownedArr!!.get(i)) {
                    is String -> item
                    is JSONObject -> item.optString("id").ifEmpty { null }
                    else -> null
                }
            }.toSet()

            val equippedObj = o.optJSONObject("equipped")
            val equipped = buildMap {
                val keys = equippedObj?.keys()
                // An absent equipped object gives an empty map.
                while (keys != null && keys.hasNext()) {
                    val slot = keys.next()
                    // The !! holds because keys is only non-null when equippedObj is. Empty or
                    // "null" values leave the slot out.
                    val id = equippedObj!!.optString(slot).takeIf { it.isNotEmpty() && it != "null" }
                    if (id != null) put(slot, id)
                }
            }
            return MyCosmetics(owned, equipped)
        }
    }
}
