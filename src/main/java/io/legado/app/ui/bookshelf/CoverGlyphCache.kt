/*
 * Keeps prepared glyph lists by key, holding at most 64 entries and dropping the least recently
 * used one when full.
 */
package io.legado.app.ui.bookshelf

internal object CoverGlyphCache {
  private val entries = mutableMapOf<CoverGlyphKey, List<PreparedGlyph>>()

  fun getOrPut(key: CoverGlyphKey, build: () -> List<PreparedGlyph>): List<PreparedGlyph> {
    // A hit is re-inserted at the end, so the first key is always the least recently used
    entries.remove(key)?.let { glyphs -> entries[key] = glyphs; return glyphs }
    val glyphs = build()
    // The eviction runs before the insert, so a miss at 64 entries ends at 64 again. The map's
    // insertion order picks which entry goes.
    if (entries.size >= 64) {
      val lru = entries.entries.firstOrNull()?.key
      if (lru != null) entries.remove(lru)
    }
    entries[key] = glyphs
    return glyphs
  }
}
