/*
 * Runs the home tab's launch sequence: refresh the account, install the version with progress,
 * rewrite option files when needed, fetch a handoff code unless in preview, stamp the profile,
 * then start the game. Progress and outcome reach the caller only through the passed MutableState
 * objects. Any exception is logged and turned into a message in errorState. The finally block
 * clears progress and status and drops busy on success or failure.
 */
package gg.torvidor.client

import android.util.Log
import androidx.compose.runtime.MutableState
import java.io.FileNotFoundException
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun LauncherActivity.playHomeTab(
    account: Account,
    onAccountChange: (Account) -> Unit,
    mc: String,
    statusState: MutableState<String?>,
    progressState: MutableState<Installer.Progress?>,
    profilesState: MutableState<List<Profile>>,
    selected: Profile,
    settingsState: MutableState<Settings>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    try {
        statusState.value = "Checking account..."
        val usable = withContext(Dispatchers.IO) { ensureFreshAccount(account) }
        // A changed account is saved and handed back, and usable, not account, goes to startGame.
        if (usable != account) { store.saveAccount(usable); onAccountChange(usable) }
        statusState.value = null
        val release = installer.install(mc) { progressState.value = it }
        if (store.settings().optionsDirty) {
            val settings = store.settings()
            withContext(Dispatchers.IO) { writeLaunchOptions(this@playHomeTab, settings) }
            // The flag is cleared only after the write returns, so a failed write leaves it set
            // for the next launch.
            store.setOptionsDirty(false)
        }
        // Render-distance override from a system property, read on every launch;
        // values outside 2..32 are ignored:
        //   adb shell setprop debug.seer.rd 13     # override to 13
        //   adb shell setprop debug.seer.rd ''     # clear the override
        val forcedRd = runCatching {
            (Class.forName("android.os.SystemProperties")
                .getMethod("get", String::class.java)
                .invoke(null, "debug.seer.rd") as? String)
                ?.toIntOrNull()
        }.getOrNull()
        // An unset, non-numeric or out-of-range property gives no override, for example 40 or 1.
        if (forcedRd != null && forcedRd in 2..32) {
            withContext(Dispatchers.IO) { writeTestOptions(this@playHomeTab, forcedRd) }
        }
        statusState.value = "Connecting to Seer..."
        // Preview mode launches without fetching a code.
        val launch = if (preview) null
        else withContext(Dispatchers.IO) { fetchHandoffCode(this@playHomeTab) }
        // Stamp lastPlayed (seconds) on the selected profile.
        profilesState.value =
            profilesState.value.map { if (it.id == selected.id) it.copy(lastPlayed = System.currentTimeMillis() / 1000) else it }
        // The stamped list is saved before startGame, so the time persists even if starting fails.
        store.saveProfiles(profilesState.value)
        startGame(usable, mc, release.assetIndex, launch, settingsState.value.uiMode)

    } catch (e: Exception) {
        Log.w("Seer", "launch failed", e)
        // Only network-style IO errors get the retry hint. A missing file or any other error shows
        // its own message.
        errorState.value = if (e is IOException && e !is FileNotFoundException)
            "Couldn't download the game files. Check your connection and press Launch again - finished files are kept."
        else e.message ?: e.toString()
    } finally { progressState.value = null; statusState.value = null; busyState.value = false }
}
