package gg.torvidor.client

import androidx.compose.runtime.Composable

/**
 * A variant of LauncherActivityLambda7 that also carries a nullable subtitle for
 * recomposeProfileScreenWithSubtitle. progress may be null as well.
 */
@Suppress("ktlint:standard:no-wildcard-imports", "ktlint:standard:function-naming")
class LauncherActivityLambda63(
    private val activity: LauncherActivity, private val profile: Profile, private val text: String,
    private val list: List<*>, private val otherList: List<*>,
    private val flag: Boolean, private val label: String,
    private val progress: Installer.Progress?,
    private val subtitle: String?, private val action0: () -> Unit,
    private val action1: Function1<String, Unit>,
    private val action2: Function1<String, Unit>, private val action3: () -> Unit, private val action4: () -> Unit,
    private val value0: Int, private val value1: Int,
) {
    @Composable
    operator fun invoke(): Unit = LauncherActivity.recomposeProfileScreenWithSubtitle(
        activity, profile, text, list,
        otherList, flag, label,
        progress, subtitle, action0,
        action1, action2,
        action3, action4, value0,
        value1,
    )
}
