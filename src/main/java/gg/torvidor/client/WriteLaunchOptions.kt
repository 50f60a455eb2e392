package gg.torvidor.client

/** Seed renderDistance + guiScale from the settings before launch. */
internal suspend fun writeLaunchOptions(activity: LauncherActivity, settings: Settings) {
    // Writes only render distance and GUI scale; no other settings are passed.
    activity.installer.writeOptions(settings.renderDistance, settings.guiScale)
}
