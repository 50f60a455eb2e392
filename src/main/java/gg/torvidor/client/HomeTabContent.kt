package gg.torvidor.client

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * account, profile and mc are fixed at construction, while the eleven MutableState fields stay
 * live references.
 */
class HomeTabContent(
    private val openAccounts: () -> Unit, private val account: Account?, private val profilesState: MutableState<List<Profile>>,
    private val versionsState: MutableState<List<String>>, private val activity: LauncherActivity, private val profile: Profile,
    private val mc: String, private val scope: CoroutineScope,
    private val onAccountChange: (Account) -> Unit,
    private val busyState: MutableState<Boolean>, private val statusState: MutableState<String?>, private val progressState: MutableState<Installer.Progress?>,
    private val errorState: MutableState<String?>, private val settingsState: MutableState<Settings>, private val editingState: MutableState<Profile?>,
    private val newsState: MutableState<List<NewsItem>>, private val installedState: MutableState<List<String>>, private val editNameState: MutableState<String>,
) : (LazyListScope) -> Unit {
    /**
     * The order follows homeTabContent's parameter list, and listScope goes last.
     */
    override fun invoke(listScope: LazyListScope): Unit = LauncherActivity.homeTabContent(
        openAccounts, account,
        profilesState, versionsState,
        activity, profile,
        mc, scope,
        onAccountChange, busyState,
        statusState, progressState,
        errorState, settingsState,
        editingState, newsState,
        installedState, editNameState, listScope,
    )
}
