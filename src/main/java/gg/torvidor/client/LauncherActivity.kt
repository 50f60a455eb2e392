/*
 * Chooses bundled artwork for the launcher's version cover and news cards, and formats timestamps
 * as short relative ages.
 */
package gg.torvidor.client

import java.time.Instant
import java.time.OffsetDateTime

// Per-version cover art, one per release line.
// Matches on the game version: exact "26.x" or a "26.x." prefix selects that line.
fun coverFor(mc: String?) = when {
    mc == null -> R.drawable.art_cover_26_3
    // Requiring the "." after the line number keeps "26.30" from matching 26.3; such versions fall
    // through to the snapshot art.
    mc.startsWith("26.3.") || mc == "26.3" -> R.drawable.art_cover_26_3
    mc.startsWith("26.2.") || mc == "26.2" -> R.drawable.art_cover_26_2
    mc.startsWith("26.1.") || mc == "26.1" -> R.drawable.art_cover_26_1
    else -> R.drawable.art_cover_snapshot
}


/** The shipped news card art. */
private val NEWS_ART = intArrayOf(R.drawable.art_news_1, R.drawable.art_news_2, R.drawable.art_news_3)

/** 32-bit FNV-1a hash of [s]. */
private fun artHash(s: String): Long {
    var h = 2166136261L
    for (c in s) {
        // Masking to 32 bits after each multiply keeps h within 0..0xffffffff, so the Long never
        // overflows and the hash is never negative.
        h = ((h xor c.code.toLong()) * 16777619L) and 0xffffffffL
    }
    return h
}

/** Deterministic fallback art: the same news id always maps to the same bundled card. */
fun newsFallback(id: String): Int {
    // The non-negative hash modulo 3 always gives an index from 0 to 2.
    return NEWS_ART[(artHash(id) % NEWS_ART.size).toInt()]
}

/** Short human-readable age of an ISO-8601 timestamp; falls back to its date part. */
fun relativeTime(iso: String): String {
    val instant = runCatching { OffsetDateTime.parse(iso).toInstant() }.getOrNull()
        ?: runCatching { Instant.parse(iso) }.getOrNull() ?: return iso.take(10)
    // A future timestamp gives negative secs and shows as "just now". For example, 7200 s shows "2
    // h ago" and 100000 s shows "yesterday".
    val secs = (System.currentTimeMillis() - instant.toEpochMilli()) / 1000
    return when {
        secs < 60 -> "just now"
        secs < 3600 -> "${secs / 60} min ago"
        secs < 86400 -> "${secs / 3600} h ago"
        secs < 2 * 86400 -> "yesterday"
        secs < 30 * 86400 -> "${secs / 86400} days ago"
        else -> iso.take(10)
    }
}
