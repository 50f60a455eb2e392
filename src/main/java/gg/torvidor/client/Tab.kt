/*
 * Navigation tabs, each pairing a display label with an icon name.
 */
package gg.torvidor.client

enum class Tab(val label: String, val icon: String) {
    Home("Launchpad", "rocket"),
    Friends("Friends", "users"),
    Cosmetics("Cosmetics", "shirt"),
    Settings("Settings", "settings"),
}
