/*
 * Suspends on the activity's api and returns its game handoff code.
 */
package gg.torvidor.client

internal suspend fun fetchHandoffCode(activity: LauncherActivity): String = activity.api.gameHandoffCode()
