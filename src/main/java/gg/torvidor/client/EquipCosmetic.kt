package gg.torvidor.client

/** Equips or unequips a cosmetic, returning the user's updated cosmetics. */
internal suspend fun LauncherActivity.equipCosmetic(cos: Cosmetic, equipped: Boolean) =
    api.equip(cos.slot, if (equipped) null else cos.id)
