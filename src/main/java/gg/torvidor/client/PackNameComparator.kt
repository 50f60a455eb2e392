/*
 * Orders files by name, ignoring case; Locale.ROOT keeps lowercasing independent of the device
 * locale.
 */
package gg.torvidor.client

import java.io.File
import java.util.Locale

class PackNameComparator : Comparator<File> {
    override fun compare(first: File, second: File): Int {
        val n1 = first.name.lowercase(Locale.ROOT)
        val n2 = second.name.lowercase(Locale.ROOT)
        return compareValues(n1, n2)
    }
}
