/*
 * Pairs a cover image, which may be null, with flags marking it as a default or a nine-patch
 * cover.
 */
package io.legado.app.ui.bookshelf

import androidx.compose.ui.graphics.ImageBitmap

data class CoverBitmap(
  val bitmap: ImageBitmap?,
  val isDefault: Boolean,
  val isNinePatch: Boolean = false,
  )
