/*
 * Asks the installer for the version strings it supports.
 */
package gg.torvidor.client

internal suspend fun LauncherActivity.homeTabSupportedVersions(): List<String> =
    installer.supportedVersions()
