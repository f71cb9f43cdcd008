package io.legado.app.ui.bookshelf

import androidx.compose.ui.text.TextLayoutResult
import io.legado.app.model.CoverGlyph

/**
 * 已定好位置的字形与预先测量好的 [TextLayoutResult]。
 */
internal class PreparedGlyph(
    val glyph: CoverGlyph,
    val layout: TextLayoutResult
)
