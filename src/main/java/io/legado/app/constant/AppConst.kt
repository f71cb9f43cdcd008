package io.legado.app.constant

import java.text.SimpleDateFormat
import java.util.Locale

object AppConst {
    /** Platform name exposed to source scripts. */
    const val JS_PLATFORM = "desktop"
}

private val sharedDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())

/** Date and time format for file lists (accepts a Date or epoch millis). */
val AppConst.dateFormat: SimpleDateFormat get() = sharedDateFormat
