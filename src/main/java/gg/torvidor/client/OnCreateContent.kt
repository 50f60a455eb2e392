/*
 * Composable wrapper that renders the activity's Root content when invoked.
 */
package gg.torvidor.client

import androidx.compose.runtime.Composable

class OnCreateContent(
    private val activity: LauncherActivity
) {
    @Composable
    operator fun invoke() { activity.Root() }
}
