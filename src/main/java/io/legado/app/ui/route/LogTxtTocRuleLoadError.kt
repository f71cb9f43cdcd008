/*
 * Writes a failed load of TXT table-of-contents rules to the app log, keeping the throwable.
 */
package io.legado.app.ui.route

import io.legado.app.constant.AppLog

internal fun logTxtTocRuleLoadError(error: Throwable) {
    AppLog.put("TXT目录规则对话框获取数据失败\n${error.message}", error)
}
