/*
 * Holds one news entry, whose image and link may be absent.
 */
package gg.torvidor.client

data class NewsItem(
    val id: String,
    val title: String,
    val summary: String,
    val imageUrl: String?,
    val linkUrl: String?,
    // Unparsed timestamp string.
    val publishedAt: String,
)
