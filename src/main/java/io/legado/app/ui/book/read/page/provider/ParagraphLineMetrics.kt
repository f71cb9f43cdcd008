package io.legado.app.ui.book.read.page.provider

/** One paragraph measured into lines: body text, a title, or a single image line. */
class ParagraphLineMetrics(
    val lines: List<LineMetrics>,
    val textHeight: Float,
    val isTitle: Boolean = false,
    val isImage: Boolean = false,
) {
    val isEmpty: Boolean get() = lines.isEmpty()
    val lineCount: Int get() = lines.size
}

/**
 * One measured line: [words] with their [widths] (the indent excluded), [text] with the indent.
 * An image line has [imageData] and its scaled size.
 */
class LineMetrics(
    val text: String,
    val words: List<String>,
    val widths: List<Float>,
    val desiredWidth: Float,
    val textHeight: Float,
    val descent: Float,
    val paragraphNum: Int,
    val isParagraphEnd: Boolean,
    val indentLength: Int = 0,
    val indentWidth: Float = 0f,
    val drawOffsets: List<Float>? = null,
    val images: List<ImgData> = emptyList(),
    val imageData: ImgData? = null,
    val imageWidth: Float = 0f,
    val imageHeight: Float = 0f,
    val centerTitle: Boolean = false,
)

/** An image of the content; a blank [style] follows the book's image style. */
class ImgData(val src: String, val style: String = "", val onclick: String? = null)

/** Lets the caller stop a layout and follow its progress page by page. */
interface TextLayoutCallback {
    fun ensureActive()
    fun onPageCompleted()
}

interface ImageResolver {
    suspend fun getImageSize(src: String): ImageSize?
}

data class ImageSize(val width: Int, val height: Int)
