package gg.torvidor.client

import androidx.compose.runtime.Composable

/**
 * Composable content that only delegates to the activity's Root().
 */
class OnCreateContent(
    private val activity: LauncherActivity
) : Function2<androidx.compose.runtime.Composer, Int, Unit> {
    @Composable
    override fun invoke(composer: androidx.compose.runtime.Composer, changed: Int) { activity.Root() }
}
