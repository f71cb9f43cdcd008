/*
 * Refreshes the shared WebDav configuration after a restore, logging any failure and returning it
 * as a Result instead of throwing.
 */
package io.legado.app.ui.route

import io.legado.app.constant.AppLog
import io.legado.app.help.AppWebDavShared

internal suspend fun upConfigOnRestore(): Result<Unit> {
    return runCatching {
        AppWebDavShared.upConfig()
    }.onFailure {
        AppLog.put("BackupConfigRoute onRestore upConfig 失败\n${it.message}", it)
    }
}
