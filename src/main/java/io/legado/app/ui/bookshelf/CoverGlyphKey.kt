/*
 * Used as the glyph cache key, so any change in size, text, draw flags, density or font scale is a
 * miss.
 */
package io.legado.app.ui.bookshelf

internal data class CoverGlyphKey(
  val width: Float,
  val height: Float,
  val name: String?,
  val author: String?,
  val drawName: Boolean,
  val drawAuthor: Boolean,
  val density: Float,
  val fontScale: Float,
)
