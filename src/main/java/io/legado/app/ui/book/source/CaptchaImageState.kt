/*
 * A captcha image load is loading, failed, or succeeded; only a success carries a bitmap.
 */
package io.legado.app.ui.book.source

import androidx.compose.ui.graphics.ImageBitmap

sealed interface CaptchaImageState {
    data object Loading : CaptchaImageState
    data class Success(val bitmap: ImageBitmap) : CaptchaImageState
    data object Error : CaptchaImageState
}
