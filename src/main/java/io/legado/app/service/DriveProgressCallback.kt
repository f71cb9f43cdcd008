/*
 * Adapts a two-argument lambda to the EPUB writer's progress callback, forwarding total and
 * progress unchanged.
 */
package io.legado.app.service

import io.legado.app.lib.epublib.epub.EpubWriterProcessor

class DriveProgressCallback(
    private val callback: (total: Int, progress: Int) -> Unit,
) : EpubWriterProcessor.Callback {

    override fun onProgressing(
        total: Int,
        progress: Int
    ) {
        callback.invoke(total, progress)
    }

}
