/*
 * Settings defaults; Store.settings applies these same fallbacks when a preference key is absent.
 */
package gg.torvidor.client

data class Settings(
    val renderDistance: Int = 12,
    val minecraftVersion: String? = null,
    val guiScale: Int = 0,
    val uiMode: String = "seer",
    val selectedProfile: String? = null,
    val optionsDirty: Boolean = true,
)
