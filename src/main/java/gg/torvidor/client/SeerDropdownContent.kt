/*
 * Builds the profile dropdown's menu items; every item's click writes false to menuOpen so the
 * menu closes, and each selected flag is checked against the current profile.
 */
package gg.torvidor.client

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Dropdown body: version list, profile list, then profile options / new
 * profile. First item is "Latest version", which picks no pinned version.
 */
internal class SeerDropdownContent(
    private val selected: Profile,
    private val versions: List<String>,
    private val onPickVersion: (String?) -> Unit,
    private val profiles: List<Profile>,
    private val onEdit: () -> Unit,
    private val onNew: () -> Unit,
    private val menuOpen: MutableState<Boolean>,
    private val onPickProfile: (Profile) -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        MenuLabel("Version")
        // Chosen when the profile has no pinned version; the subtitle is the first listed version,
        // or null when the list is empty.
        SeerMenuItem(
            label = "Latest version",
            onClick = remember(onPickVersion) { { onPickVersion(null); menuOpen.value = false } },
            subtitle = versions.firstOrNull(),
            selected = selected.minecraftVersion == null,
        )
        for (v in versions) {
            // Keyed on both the callback and the version so each row keeps its own remembered
            // lambda.
            SeerMenuItem(
                label = "Minecraft $v",
                onClick = remember(onPickVersion, v) { { onPickVersion(v); menuOpen.value = false } },
                selected = selected.minecraftVersion == v,
            )
        }
        MenuDivider()

        MenuLabel("Profiles")
        for (p in profiles) {
            // Selection compares ids only, so a profile matches even if its other fields differ; a
            // null version is shown as Latest.
            SeerMenuItem(
                label = p.name,
                onClick = remember(onPickProfile, p) { { onPickProfile(p); menuOpen.value = false } },
                subtitle = p.minecraftVersion ?: "Latest",
                selected = p.id == selected.id,
                trailing = { LaunchCover(p, versions) },
            )
        }
        MenuDivider()

        // Closes the menu before calling onEdit, the reverse order of the pick items above.
        SeerMenuItem(
            label = "Profile options",
            onClick = remember(onEdit) { { menuOpen.value = false; onEdit() } },
            leading = "sliders",
        )
        SeerMenuItem(
            label = "New profile",
            onClick = remember(onNew) { { menuOpen.value = false; onNew() } },
            leading = "plus-square",
        )
    }
}
