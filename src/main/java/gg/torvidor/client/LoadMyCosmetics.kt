package gg.torvidor.client

/** Fetches the user's own cosmetics. */
internal suspend fun LauncherActivity.loadMyCosmetics(): MyCosmetics = api.myCosmetics()
