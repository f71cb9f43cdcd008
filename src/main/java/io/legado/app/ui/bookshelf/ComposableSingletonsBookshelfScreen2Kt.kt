/*
 * Holds two composable lambdas as single shared instances. One draws a back-arrow icon tinted with
 * the theme's primary text color. The other passes a group, modifier, video-cover flag and tick
 * straight to SharedGroupCover.
 */
package io.legado.app.ui.bookshelf

import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import io.legado.app.data.entities.BookGroup
import io.legado.app.ui.compose.theme.AppTheme
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.back
import legado.ui.generated.resources.ic_arrow_back
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

internal object ComposableSingletonsBookshelfScreen2Kt {

  /**
   * The content description comes from a string resource, so screen readers can announce the icon.
   */
  @JvmField
  val backIcon: @Composable () -> Unit = {
    Icon(painter = painterResource(Res.drawable.ic_arrow_back), contentDescription = stringResource(
            Res.string.back), tint = AppTheme.colors.primaryText)
  }

  @JvmField
  val sharedGroupCover: @Composable (BookGroup, Modifier, Boolean, Int) -> Unit = { group, modifier, isVideoCover, tick -> SharedGroupCover(group, modifier, isVideoCover, tick) }
  }
