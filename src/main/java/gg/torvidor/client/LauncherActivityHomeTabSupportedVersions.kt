package gg.torvidor.client

/**
 * Errors from installer.supportedVersions propagate; unlike homeTabNews, nothing is caught.
 */
private suspend fun LauncherActivity.homeTabSupportedVersions(): List<String> =
    installer.supportedVersions()
