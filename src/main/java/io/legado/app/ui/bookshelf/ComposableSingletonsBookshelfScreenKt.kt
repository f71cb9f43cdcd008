/*
 * Holds two shared composable lambdas that each take a cover target, a modifier, a video-cover
 * flag and a tick, and pass all four on unchanged.
 */
package io.legado.app.ui.bookshelf

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookGroup

internal object ComposableSingletonsBookshelfScreenKt {

  /**
   * LocalGroupCoverSlot is read when the lambda runs, so the nearest provided slot draws the group
   * cover.
   */
  @JvmField
  val groupCoverSlot: @Composable (BookGroup, Modifier, Boolean, Int) -> Unit = { group, modifier, isVideoCover, tick -> LocalGroupCoverSlot.current(group, modifier, isVideoCover, tick) }

  @JvmField
  val sharedBookCover: @Composable (Book, Modifier, Boolean, Int) -> Unit = { book, modifier, isVideoCover, tick -> SharedBookCover(book, modifier, isVideoCover, tick) }
  }
