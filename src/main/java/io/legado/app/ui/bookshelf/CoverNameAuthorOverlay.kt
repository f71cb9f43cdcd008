/*
 * Draws a book's name and author as centred text lines over a cover, with a white outline under a
 * solid accent-coloured fill. Composition reads the config flags, cleans both strings and captures
 * a text measurer, then returns early when nothing would be drawn. In the draw phase,
 * `computeCoverTextLayout` positions the glyphs from the real pixel size, and each glyph is
 * measured once. The measured glyphs are kept in `CoverGlyphCache` under a key covering every
 * input that affects layout, so draws with an equal key reuse them.
 */
package io.legado.app.ui.bookshelf

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import io.legado.app.constant.AppPattern
import io.legado.app.help.config.AppConfigProviders
import io.legado.app.model.CoverGlyph
import io.legado.app.model.computeCoverTextLayout

/**
 * 给封面图叠加书名与作者文字：先画白色描边，再用主色实心填充。
 *
 * 真实像素尺寸由 [androidx.compose.ui.draw.drawWithCache] 在 `size.width/height` 上拿到，
 * 排版计算收口在共享纯函数 [computeCoverTextLayout]。
 */
@Composable
fun CoverNameAuthorOverlay(
    name: String?,
    author: String?,
    accent: Color,
    modifier: Modifier = Modifier
) {
    // Remembered with no key, so the provider is fetched once per composition instance; the two
    // flags are re-read from it on every recomposition.
    val appConfig = remember { AppConfigProviders.get() }
    val drawName = appConfig.coverDrawBookName
    val drawAuthor = appConfig.coverDrawBookAuthor
    // Keyed on the raw name, so the regex strip and trim rerun only when the name changes; a null
    // name stays null.
    val cleanName = remember(name) { name?.let { AppPattern.bdRegex.replace(it, "").trim() } }
    val cleanAuthor = remember(author) { author?.let { AppPattern.bdRegex.replace(it, "").trim() } }

    if (!drawName && !drawAuthor) return
    if (cleanName.isNullOrBlank() && cleanAuthor.isNullOrBlank()) return

    // `rememberTextMeasurer()` 只能在组合中调用，这里捕获后交给 draw 阶段的闭包使用。
    val measurer = rememberTextMeasurer()

    // The Box has no children, so its size comes entirely from the caller's modifier.
    Box(
        modifier = modifier.drawWithCache {
            // Density and fontScale are part of the key because the px-to-sp conversions below
            // depend on them.
            val prepared = CoverGlyphCache.getOrPut(
                CoverGlyphKey(size.width, size.height, cleanName, cleanAuthor, drawName, drawAuthor, density, fontScale)
            ) {
                // Line heights are found by measuring one sample character at the requested pixel
                // size: bold for the name, normal for the author.
                val glyphs = computeCoverTextLayout(
                    imageWidthPx = size.width,
                    imageHeightPx = size.height,
                    name = cleanName,
                    author = cleanAuthor,
                    showName = drawName,
                    showAuthor = drawAuthor,
                    lineHeightPxFor = { fontSizePx ->
                        val sp = fontSizePx.toSp()
                        measurer.measure(text = "测", style = glyphStyle(sp, FontWeight.Bold)).size.height.toFloat()
                    },
                    authorLineHeightPxFor = { fontSizePx ->
                        val sp = fontSizePx.toSp()
                        measurer.measure(text = "测", style = glyphStyle(sp, FontWeight.Normal)).size.height.toFloat()
                    }
                )
                glyphs.map { g ->
                    val weight = if (g.isAuthor) FontWeight.Normal else FontWeight.Bold
                    // Each glyph is measured with the same weight used for its line height, so its
                    // measured size matches the layout.
                    val layoutResult = measurer.measure(text = g.text, style = glyphStyle(g.textSize.toSp(), weight))
                    PreparedGlyph(g, layoutResult)
                }
            }

            onDrawWithContent {
                drawContent()
                // 每个字形都是 [computeCoverTextLayout] 已定好位置的单独一行。
                prepared.forEach { p ->
                    // glyph.x 为水平中点，glyph.y 为基线位置。
                    val drawX = p.glyph.x - p.layout.size.width / 2f
                    // glyph.x 100 with a width of 40 gives drawX 80; glyph.y 50 with firstBaseline
                    // 30 gives drawY 20.
                    val drawY = p.glyph.y - p.layout.firstBaseline
                    val topLeft = Offset(drawX, drawY)
                    // 白色描边先贴底，再用主色实心盖在上面。
                    drawText(p.layout, topLeft = topLeft, color = Color.White, drawStyle = Stroke(width = p.glyph.strokeWidth))
                    // The fill comes after the stroke, so it covers the stroke's inner half and
                    // only the outer outline stays visible.
                    drawText(p.layout, topLeft = topLeft, color = accent, drawStyle = Fill)
                }
            }
        }
    )
}

/**
 * 字形两套样式的共用构造，只有 `fontSize` 和 `fontWeight` 两个字段不同，
 * 其余都统一走这里。
 */
private fun glyphStyle(fontSize: TextUnit, fontWeight: FontWeight) =
    TextStyle(fontSize = fontSize, fontWeight = fontWeight, textAlign = TextAlign.Center)
