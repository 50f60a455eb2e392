/*
 * Persists account and Seer session tokens in EncryptedSharedPreferences, and profiles and
 * settings in plain private preferences. Each getter rebuilds its object from separate keys, using
 * null or defaults for missing ones, and each save writes those same keys. Profiles live as one
 * JSON array string. Saves use apply except the Seer session, which uses commit.
 */
package gg.torvidor.client

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.json.JSONArray
import org.json.JSONObject

class Store(context: Context) {
    /**
     * The master key uses AES256-GCM; preference names are encrypted with deterministic SIV so
     * lookups by key still work, and values with GCM.
     */
    private val secure = EncryptedSharedPreferences.create(
        context,
        "seer_secure",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )
    private val plain = context.getSharedPreferences("seer_settings", Context.MODE_PRIVATE)

    fun account(): Account? {
        // The name key gates the whole account: without it null is returned, while other missing
        // fields fall back to empty strings or 0.
        val name = secure.getString("name", null) ?: return null
        return Account(
            name = name,
            uuid = secure.getString("uuid", "") ?: "",
            mcAccessToken = secure.getString("mc_token", "") ?: "",
            mcExpiresAtMs = secure.getLong("mc_expires", 0),
            msaRefreshToken = secure.getString("msa_refresh", "") ?: "",
        )
    }

    fun saveAccount(a: Account) = secure.edit()
        .putString("name", a.name)
        .putString("uuid", a.uuid)
        .putString("mc_token", a.mcAccessToken)
        .putLong("mc_expires", a.mcExpiresAtMs)
        .putString("msa_refresh", a.msaRefreshToken)
        .apply()

    /**
     * Removes exactly the keys saveAccount writes, leaving Seer session tokens in place.
     */
    fun signOut() = secure.edit()
        .remove("name").remove("uuid").remove("mc_token").remove("mc_expires").remove("msa_refresh")
        .apply()

    fun seerSession(): SeerSession? {
        // Both tokens are required for a session; a missing expiry alone reads as 0.
        val access = secure.getString("seer_access", null) ?: return null
        val refresh = secure.getString("seer_refresh", null) ?: return null
        return SeerSession(access, refresh, secure.getLong("seer_expires", 0))
    }

    fun saveSeerSession(s: SeerSession?) {
        val e = secure.edit()
        // Passing null clears all three session keys.
        if (s == null) {
            e.remove("seer_access").remove("seer_refresh").remove("seer_expires")
        } else {
            e.putString("seer_access", s.accessToken)
                .putString("seer_refresh", s.refreshToken)
                .putLong("seer_expires", s.expiresAtSec)
        }
        e.commit()
    }

    fun profiles(): List<Profile> {
        val raw = plain.getString("profiles", null)
        val list = raw?.let {
            // A malformed array or any entry lacking id or name discards the whole list through
            // getOrNull, not just that entry.
            runCatching {
                val arr = JSONArray(it)
                (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    Profile(
                        id = o.getString("id"),
                        name = o.getString("name"),
                        minecraftVersion = o.optString("mc").ifEmpty { null },
                        lastPlayed = o.optLong("last_played"),
                    )
                }
            }.getOrNull()
        } ?: emptyList()
        // Callers never get an empty list; this fallback profile is returned but not saved.
        return list.ifEmpty { listOf(Profile("default", "Seer", null)) }
    }

    fun saveProfiles(list: List<Profile>) {
        val arr = JSONArray()
        list.forEach {
            arr.put(
                JSONObject()
                    .put("id", it.id)
                    .put("name", it.name)
                    .put("mc", it.minecraftVersion ?: "")
                    .put("last_played", it.lastPlayed)
            )
        }
        // Replaces the entire stored list on each save.
        plain.edit().putString("profiles", arr.toString()).apply()
    }

    fun settings(): Settings = Settings(
        renderDistance = plain.getInt("render_distance", 12),
        minecraftVersion = plain.getString("mc_version", null),
        guiScale = plain.getInt("gui_scale", 0),
        uiMode = plain.getString("ui_mode", "seer") ?: "seer",
        selectedProfile = plain.getString("selected_profile", null),
        optionsDirty = plain.getBoolean("options_dirty", true),
    )

    /**
     * The only writer of options_dirty, since saveSettings leaves it untouched.
     */
    fun setOptionsDirty(dirty: Boolean) = plain.edit().putBoolean("options_dirty", dirty).apply()

    fun saveSettings(s: Settings) = plain.edit()
        .putInt("render_distance", s.renderDistance)
        .putString("mc_version", s.minecraftVersion)
        .putInt("gui_scale", s.guiScale)
        .putString("ui_mode", s.uiMode)
        .putString("selected_profile", s.selectedProfile)
        .apply()
}
