/*
 * Holds reactive login-form state for a book source: a map of entered login values, an optional
 * list of login UI rows, and a mutable row list.
 */
package io.legado.app.ui.book.source

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import io.legado.app.data.entities.rule.RowUi

class SourceLoginFormState {
    val loginData = mutableStateMapOf<String, String>()
    var loginUi by mutableStateOf<List<RowUi>?>(null)
    val rows = mutableStateListOf<RowUi>()
}
