package gg.torvidor.client

import androidx.compose.runtime.Composable

/**
 * Same fields as LauncherActivityLambda63 without subtitle. progress may be null.
 */
@Suppress("ktlint:standard:no-wildcard-imports", "ktlint:standard:function-naming")
class LauncherActivityLambda7(
    private val activity: LauncherActivity, private val profile: Profile, private val text: String,
    private val list: List<*>, private val otherList: List<*>, private val flag: Boolean,
    private val label: String, private val progress: Installer.Progress?, private val action0: () -> Unit,
    private val action1: Function1<String, Unit>, private val action2: Function1<String, Unit>,
    private val action3: () -> Unit, private val action4: () -> Unit,
    private val value0: Int, private val value1: Int,
) {
    @Composable
    operator fun invoke(): Unit = LauncherActivity.recomposeProfileScreen(
        activity, profile, text,
        list, otherList, flag,
        label, progress, action0,
        action1, action2, action3,
        action4, value0, value1,
    )
}
