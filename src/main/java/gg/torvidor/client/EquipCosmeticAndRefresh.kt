package gg.torvidor.client

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Equips or unequips on the IO dispatcher, then stores the result or the error and clears busy. */
internal suspend fun LauncherActivity.equipCosmeticAndRefresh(
    cos: Cosmetic,
    equipped: Boolean,
    mine: MutableState<MyCosmetics?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // The equip request runs on the IO dispatcher, so the caller's thread is not blocked.
        val fresh = withContext(Dispatchers.IO) { equipCosmetic(cos, equipped) }
        mine.value = fresh
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        // Busy is cleared on success and on failure alike.
        busy.value = false
    }
}
