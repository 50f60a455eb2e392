package gg.torvidor.client

/** Write a specific test render distance, keeping the stored GUI scale. */
internal suspend fun writeTestOptions(activity: LauncherActivity, testRd: Int) {
    // Takes the GUI scale from the store at call time, not from in-memory settings.
    activity.installer.writeOptions(testRd, activity.store.settings().guiScale)
}
