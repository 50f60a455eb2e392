/*
 * Click handler that starts an equip or unequip request in the given scope; the launched call
 * later stores the cosmetics or error and resets busy.
 */
package gg.torvidor.client

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class EquipClickAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val activity: LauncherActivity,
    private val cos: Cosmetic,
    private val equipped: Boolean,
    private val mine: MutableState<MyCosmetics?>,
) : () -> Unit {
    override fun invoke() {
        // Set synchronously, before the coroutine is even scheduled.
        busy.value = true
        error.value = null
        scope.launch {
            activity.equipCosmeticAndRefresh(cos, equipped, mine, error, busy)
        }
    }
}
