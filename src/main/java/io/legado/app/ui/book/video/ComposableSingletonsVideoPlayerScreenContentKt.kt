/*
 * Holds shared composable lambdas that the video player screen passes as slot content. It covers
 * empty row and box slots, white player icons, text labels and the buffering indicator. Because
 * each is a field of one object, every caller and every recomposition gets the same lambda
 * instance rather than a new one.
 */
package io.legado.app.ui.book.video

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.cancel
import legado.ui.generated.resources.full_screen
import legado.ui.generated.resources.ic_fullscreen_exit
import legado.ui.generated.resources.ic_picture_in_picture
import legado.ui.generated.resources.picture_in_picture
import legado.ui.generated.resources.resolution
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

internal object ComposableSingletonsVideoPlayerScreenContentKt {
  /**
   * Renders nothing; like the other empty fields, it fills a RowScope slot that must be supplied
   * but should show no content.
   */
  val emptyRowContentA: @Composable RowScope.() -> Unit = {}

  val emptyRowContentB: @Composable RowScope.() -> Unit = {}

  val emptyBoxContent: @Composable BoxScope.() -> Unit = {}

  val emptyRowContentC: @Composable RowScope.() -> Unit = {}

  /**
   * Tinted white, with the icon and its content description both resolved from generated resources
   * during composition.
   */
  val pipIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(Res.drawable.ic_picture_in_picture),
        contentDescription = stringResource(Res.string.picture_in_picture),
        tint = Color.White,
    )
  }

  val cancelText: @Composable RowScope.() -> Unit = {
    Text(stringResource(Res.string.cancel))
  }

  val resolutionText: @Composable () -> Unit = {
    Text(stringResource(Res.string.resolution))
  }

  val bufferingIndicator: @Composable () -> Unit = {
    VideoBufferingIndicator()
  }

  val fullScreenExitIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(Res.drawable.ic_fullscreen_exit),
        contentDescription = stringResource(Res.string.full_screen),
        tint = Color.White,
    )
  }
}
