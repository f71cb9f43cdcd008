/*
 * Desktop key mapping that converts neither way between codes and keys; both functions always
 * return null.
 */
package io.legado.app.ui.compose.platform

import androidx.compose.ui.input.key.Key

internal fun identityKey(code: Int): Key? = null

internal fun identityCode(key: Key): Int? = null
