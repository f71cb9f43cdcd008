/*
 * Turns byte counts into short, readable size text.
 */
package io.legado.app.utils

object ConvertUtils {
    /** Bytes as "12.3 MB" style text. */
    fun formatFileSize(size: Long): String {
        if (size <= 0) return "0 B"
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        // The unit index comes from log base 1024, so 1536 gives about 1.06, which is index 1 and
        // "1.5 KB"; the index is capped at TB.
        val i = (Math.log10(size.toDouble()) / Math.log10(1024.0)).toInt().coerceIn(0, units.lastIndex)
        return "%.1f %s".format(size / Math.pow(1024.0, i.toDouble()), units[i]).replace(".0 ", " ")
    }
}
