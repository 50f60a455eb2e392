/*
 * Renders the news item at a list index through activity.NewsCard; the LazyItemScope goes unused.
 */
package gg.torvidor.client

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class NewsItemContent(
    val items: List<NewsItem>,
    val activity: LauncherActivity,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) { activity.NewsCard(items[index]) }
}
