/*
 * Logs the failure with its throwable attached and shows the same text as a toast.
 */
package io.legado.app.ui.book.read

import io.legado.app.constant.AppLog
import io.legado.app.help.toast.Toasters

fun autoChangeSourceError(error: Throwable) {
    AppLog.put("自动换源失败\n${error.message}", error)
    Toasters.get().toast("自动换源失败\n${error.message}")
}
