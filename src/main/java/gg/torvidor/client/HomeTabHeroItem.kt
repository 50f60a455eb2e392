/*
 * Binds one hero card in a lazy list to shared launcher state by passing the current values of the
 * MutableState holders to activity.HeroCard. The card's callbacks write back into those same
 * holders. Profile selection and version changes are also saved through activity.store, while the
 * edit and new-profile actions only set the editing state.
 */
package gg.torvidor.client

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.util.UUID
import kotlinx.coroutines.CoroutineScope

internal class HomeTabHeroItem(
    val activity: LauncherActivity,
    val selected: Profile,
    val mc: String,
    val scope: CoroutineScope,
    val account: Account?,
    val onAccountChange: (Account?) -> Unit,
    val profiles: MutableState<List<Profile>>,
    val versions: MutableState<List<String>>,
    val busy: MutableState<Boolean>,
    val status: MutableState<String?>,
    val progress: MutableState<Installer.Progress?>,
    val error: MutableState<String?>,
    val settings: MutableState<Settings>,
    val editing: MutableState<Profile?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The state values are read here, so the card recomposes when they change; itemScope is
        // not used.
        activity.HeroCard(selected = selected, mc = mc, profiles = profiles.value,
            versions = versions.value, busy = busy.value, status = status.value,
            progress = progress.value, error = error.value,
            onPlay = { LauncherActivity.homeTabPlay(scope, error, busy, account, activity, onAccountChange, mc, status, progress, profiles, selected, settings) },
            onSelectProfile = { p -> selectProfile(activity, settings, p) },
            onVersionChange = { v -> setProfileVersion(activity, profiles, selected, v) },
            onEditProfile = { editProfile(selected, editing) },
            onNewProfile = { editing.value = Profile(id = UUID.randomUUID().toString(), name = "New profile", minecraftVersion = null) })
    }

    private fun selectProfile(activity: LauncherActivity, settings: MutableState<Settings>, p: Profile) {
        settings.value = settings.value.copy(selectedProfile = p.id)
        // Saves the copied settings after the state already holds the new selected id.
        activity.store.saveSettings(settings.value)
    }

    private fun setProfileVersion(activity: LauncherActivity, profiles: MutableState<List<Profile>>, selected: Profile, v: String?) {
        // Only the entry whose id matches selected gets the new version. If no id matches, the
        // list is unchanged but is still saved.
        val updated = profiles.value.map { if (it.id == selected.id) it.copy(minecraftVersion = v) else it }
        profiles.value = updated; activity.store.saveProfiles(profiles.value)
    }

    private fun editProfile(selected: Profile, editing: MutableState<Profile?>) {
        editing.value = selected
    }
}
