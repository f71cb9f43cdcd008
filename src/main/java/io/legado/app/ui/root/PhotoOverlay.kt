/*
 * The "photo" overlay: one image over a dark backdrop, from a URL (with its book source's cookies),
 * a data: URI or a local file, in a dialog layer so it shows above the dialog that opened it. A click
 * closes it, as does Esc; the button saves the image.
 */
package io.legado.app.ui.root

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.help.http.OkHttpClientProviders
import io.legado.app.help.http.newCallResponseBody
import io.legado.app.help.toast.Toasters
import io.legado.app.ui.compose.platform.BackLayerHandler
import io.legado.app.ui.toLocalFilePath
import io.legado.app.ui.widget.dialog.PhotoViewLightIconDisposable
import io.legado.app.ui.widget.dialog.PhotoViewTokenDisposable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.Base64

/**
 * Picks the source by prefix: a data: URI has only the text after its first comma run through the
 * MIME Base64 decoder, an http or https URL is fetched through the shared OkHttp client, and
 * anything else is read as a local file path. The work runs on ioDispatcher, and any exception
 * reaches the caller; PhotoOverlayContent wraps the call in runCatching.
 */
internal suspend fun loadImageBytes(src: String, referer: String? = null): ByteArray = withContext(ioDispatcher) {
    when {
        src.startsWith("data:") -> Base64.getMimeDecoder().decode(src.substringAfter(","))
        src.startsWith("http://") || src.startsWith("https://") ->
            OkHttpClientProviders.get().okHttpClient.newCallResponseBody {
                url(src)
                // The Referer header is sent only when one is given; PhotoOverlayContent passes
                // the resolved book source's bookSourceUrl, or null when no source was found.
                referer?.let { header("Referer", it) }
            }.bytes()
        else -> File(src.toLocalFilePath()).readBytes()
    }
}

/**
 * Skia decodes the encoded bytes and the result is converted for Compose; PhotoOverlayContent
 * calls this inside runCatching, so bytes that cannot be decoded end in the error text.
 */
internal fun decodeImageBitmap(bytes: ByteArray): ImageBitmap =
    org.jetbrains.skia.Image.makeFromEncoded(bytes).toComposeImageBitmap()

/**
 * The load runs once per overlay key: the book source is looked up first, then the bytes are
 * fetched with that source's referer and decoded, and the state vars below drive which text, image
 * and button show.
 */
@Composable
internal fun PhotoOverlayContent(overlay: AppOverlay.Dialog, navigator: AppNavigator, photoShared: PhotoSharedState) {
    // Keyed on overlay.key, so a different overlay in this slot starts again from Querying with no
    // image, bytes or error.
    var sourceState by remember(overlay.key) { mutableStateOf<PhotoSourceState>(PhotoSourceState.Querying) }
    var bytes by remember(overlay.key) { mutableStateOf<ByteArray?>(null) }
    var image by remember(overlay.key) { mutableStateOf<ImageBitmap?>(null) }
    var error by remember(overlay.key) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val window = remember { PlatformServiceProviders.get().window }
    // Esc or back dismisses this overlay through the navigator.
    BackLayerHandler { navigator.dismissOverlay(overlay.key) }
    // Light icons stay on while the overlay is shown; the disposable is given the window and runs
    // when the overlay leaves or its key changes.
    DisposableEffect(overlay.key) {
        window.setLightIconOverlay(true)
        PhotoViewLightIconDisposable(window)
    }
    // Only overlays that carry a photoToken record it as the shared viewerToken, for as long as
    // that token stays the same.
    overlay.photoToken?.let { token ->
        DisposableEffect(token) {
            photoShared.viewerToken = token
            PhotoViewTokenDisposable(photoShared, token)
        }
    }
    LaunchedEffect(overlay.key) {
        val origin = overlay.sourceOrigin
        // A failed lookup or a missing origin still gives Resolved with a null source rather than
        // an error, so the text moves from "…" to "Loading…" and the image is fetched without a
        // referer.
        sourceState = PhotoSourceState.Resolved(origin?.let { runCatching { loadPhotoSource(it) }.getOrNull() })
        runCatching {
            // The cast holds because the line above has just set a Resolved state.
            val source = (sourceState as PhotoSourceState.Resolved).source
            val data = loadImageBytes(overlay.payload, source?.bookSourceUrl)
            // Decoding also runs on ioDispatcher, so a large image does not block the UI thread.
            image = withContext(ioDispatcher) { decodeImageBitmap(data) }
            // bytes is set only after decoding succeeds, so the save button appears only alongside
            // a visible image.
            bytes = data
        }.onFailure { error = it.message ?: it.toString() }
    }
    // A dialog layer keeps the photo above the dialog that opened it, and usePlatformDefaultWidth
    // = false lets it fill the whole window.
    Dialog({ navigator.dismissOverlay(overlay.key) }, DialogProperties(usePlatformDefaultWidth = false)) {
        Box(
            Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.9f))
                .pointerInput(overlay.key) { photoOverlayTapHandler(navigator, overlay) },
            contentAlignment = Alignment.Center,
        ) {
            val img = image
            // The image takes precedence over the error, and the error over the placeholder text.
            when {
                img != null -> Image(img, contentDescription = null, modifier = Modifier.fillMaxSize())
                error != null -> Text("Could not load the image: $error", color = Color.White)
                else -> Text(if (sourceState == PhotoSourceState.Querying) "…" else "Loading…", color = Color.White)
            }
            bytes?.let { data ->
                IconButton(
                    onClick = {
                        scope.launch(ioDispatcher) {
                            // The save call blocks until the user has picked a file, so it runs on
                            // ioDispatcher rather than the UI thread.
                            val saved = PlatformServiceProviders.get().files
                                .saveImageRememberingDir(imageSaveFileName(overlay.payload, data), data)
                            // A null result means the user cancelled, so no toast is shown.
                            if (saved != null) Toasters.get().toast(if (saved) "Saved" else "Could not save the image")
                        }
                    },
                    modifier = Modifier.align(Alignment.TopEnd).padding(16.dp),
                ) { Icon(Icons.Filled.Download, contentDescription = "Save", tint = Color.White) }
            }
        }
    }
}
