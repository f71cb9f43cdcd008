/*
 * Builds measurers from one registered factory and wraps each in a CachedTextMeasurer that shares
 * an AdvanceTable keyed by size, spacing, font path and weight. At most four tables are kept, all
 * guarded by tablesLock. Registering a new factory clears them so tables calibrated for an earlier
 * factory are never handed out.
 */
package io.legado.app.ui.book.read.page.provider

object TextMeasurerProviders {
    @Volatile
    private var factory: ((Float, Float, String, Int) -> TextMeasurer)? = null
    private val tablesLock = Any()
    private val tables = ArrayList<AdvanceTable>(4)

    fun register(factory: (Float, Float, String, Int) -> TextMeasurer) {
        synchronized(tablesLock) {
            this.factory = factory
            tables.clear()
        }
    }

    fun createOrNull(
        textSizePx: Float,
        letterSpacingPx: Float,
        fontPath: String,
        weight: Int,
    ): TextMeasurer? {
        // Returns null until register has been called.
        val f = factory ?: return null
        val src = f(textSizePx, letterSpacingPx, fontPath, weight)
        val table = tableFor(textSizePx, letterSpacingPx, fontPath, weight, src, f)
        return CachedTextMeasurer(src, table)
    }

    private fun tableFor(
        textSizePx: Float,
        letterSpacingPx: Float,
        fontPath: String,
        weight: Int,
        src: TextMeasurer,
        f: (Float, Float, String, Int) -> TextMeasurer,
    ): AdvanceTable {
        // Fast path that reuses a table whose four keys are exactly equal, with the float keys
        // compared by ==.
        synchronized(tablesLock) {
            tables.firstOrNull {
                it.keySizePx == textSizePx && it.keySpacingPx == letterSpacingPx &&
                    it.keyFontPath == fontPath && it.keyWeight == weight
            }?.let { return it }
        }
        // Calibration runs outside the lock so slow measuring does not block other callers.
        val table = AdvanceTable(textSizePx, letterSpacingPx, fontPath, weight)
        table.calibrate(src)
        // Rechecks after calibrating, so if another thread stored an equal-keyed table first, that
        // one is returned and this one is dropped. A table built with a factory that has since been
        // replaced is returned to its caller but not stored.
        synchronized(tablesLock) {
            if (factory !== f) return table
            tables.firstOrNull {
                it.keySizePx == textSizePx && it.keySpacingPx == letterSpacingPx &&
                    it.keyFontPath == fontPath && it.keyWeight == weight
            }?.let { return it }
            // Eviction follows insertion order, not use: lookups never reorder the list, so a
            // fifth distinct key drops the oldest-created table.
            if (tables.size >= 4) tables.removeAt(0)
            tables.add(table)
            return table
        }
    }
}
