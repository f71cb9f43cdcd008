package io.legado.app

import androidx.compose.material.Text
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.app_name
import org.jetbrains.compose.resources.stringResource

fun main(args: Array<String>) = application {
    Window(onCloseRequest = ::exitApplication, title = "Legado") {
        Text(stringResource(Res.string.app_name))
    }
}
