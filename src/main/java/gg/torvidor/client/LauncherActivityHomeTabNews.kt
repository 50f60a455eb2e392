/*
 * Fetches news, falling back to an empty list on any throwable.
 */
package gg.torvidor.client

internal suspend fun LauncherActivity.homeTabNews(): List<NewsItem> =
    try {
        api.news()
    } catch (
        e: Throwable
    ) {
        emptyList()
    }
