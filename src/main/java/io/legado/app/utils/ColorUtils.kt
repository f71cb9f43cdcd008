package io.legado.app.utils

/** ARGB colour helpers on packed Int colours. */
object ColorUtils {
    fun isColorLight(color: Int): Boolean {
        val r = color shr 16 and 0xFF
        val g = color shr 8 and 0xFF
        val b = color and 0xFF
        return 0.299 * r + 0.587 * g + 0.114 * b >= 160
    }

    fun withAlpha(color: Int, alpha: Float): Int = ((alpha.coerceIn(0f, 1f) * 255).toInt() shl 24) or (color and 0xFFFFFF)

    /** "#RRGGBB" or "#AARRGGBB"; throws IllegalArgumentException otherwise. */
    fun parseColor(hex: String): Int {
        val h = hex.trim().removePrefix("#")
        val v = h.toLongOrNull(16)?.takeIf { h.length == 6 || h.length == 8 }
            ?: throw IllegalArgumentException("Unknown color: $hex")
        return if (h.length == 6) (v or 0xFF000000).toInt() else v.toInt()
    }
}

/** "AARRGGBB" of a colour. */
fun getHexString(color: Int): String = "%08X".format(color)
