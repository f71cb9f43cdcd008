package io.legado.app.help.i18n

import kotlinx.coroutines.runBlocking
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.error_load_toc
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.getString

/** Strings that non-compose code shows. */
enum class AppStringKey(val res: StringResource) {
    error_load_toc(Res.string.error_load_toc),
}

/** The string for [key] in the current locale (blocks briefly; use off the UI thread where possible). */
fun appString(key: AppStringKey): String = runBlocking { getString(key.res) }
