/*
 * Captures every argument of LauncherActivity.profileScreenContent at construction, and its
 * composable invoke hands them on unchanged. The screen therefore shows only the values held when
 * this object was built.
 */
package gg.torvidor.client

import androidx.compose.runtime.Composable

/**
 * Same fields as ProfileScreenContentWithSubtitle without subtitle. progress may be null.
 */
class ProfileScreenContent(
    private val activity: LauncherActivity, private val profile: Profile, private val name: String,
    private val versions: List<String>, private val installed: List<String>, private val busy: Boolean,
    private val label: String, private val progress: Installer.Progress?, private val onBack: () -> Unit,
    private val onName: (String) -> Unit, private val onVersion: (String) -> Unit,
    private val onSave: () -> Unit, private val onDelete: () -> Unit,
    private val value0: Int, private val value1: Int,
) {
    /**
     * Arguments go by position, so this order must follow profileScreenContent's parameter list,
     * with value0 and value1 last.
     */
    @Composable
    operator fun invoke(): Unit = LauncherActivity.profileScreenContent(
        activity, profile, name,
        versions, installed, busy,
        label, progress, onBack,
        onName, onVersion, onSave,
        onDelete, value0, value1,
    )
}
