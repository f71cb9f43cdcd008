/*
 * Supplies no extra platform text actions, so the menu shows only its fixed entries.
 */
package io.legado.app.ui.reader

import androidx.compose.runtime.Composable

@Composable
internal fun rememberReaderTextPlatformActions(): List<ReaderTextPlatformAction> = emptyList()
