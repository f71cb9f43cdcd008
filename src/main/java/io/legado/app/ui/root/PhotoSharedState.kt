/*
 * Holds an observable nullable viewer token, readable anywhere but settable only within this
 * module.
 */
package io.legado.app.ui.root

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

@androidx.compose.runtime.Stable
class PhotoSharedState {
    var viewerToken by mutableStateOf<String?>(null)
        internal set
}
