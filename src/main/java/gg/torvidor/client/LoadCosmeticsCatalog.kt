package gg.torvidor.client

/** Fetches the cosmetics catalog. */
internal suspend fun LauncherActivity.loadCosmeticsCatalog(): List<Cosmetic> =
    api.cosmeticsCatalog()
