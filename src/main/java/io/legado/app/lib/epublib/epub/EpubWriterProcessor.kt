package io.legado.app.lib.epublib.epub

/** Progress of writing an EPUB's files. */
class EpubWriterProcessor {
    interface Callback {
        fun onProgressing(total: Int, progress: Int)
    }
}
