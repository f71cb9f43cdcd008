/*
 * Turns an import payload into text: anything not starting with "file:" (any case) passes through
 * unchanged, while a file: URI becomes a local path through toLocalFilePath and is read with
 * BackupFileOps. The path conversion strips the scheme, percent-decodes the rest, resolves the
 * authority, then drops the slash before a drive letter. Any read failure becomes a
 * NoStackTraceException that names the path.
 */
package io.legado.app.ui

import io.legado.app.exception.NoStackTraceException
import io.legado.app.help.storage.BackupFileOps
import io.legado.app.ui.association.LegadoDeepLinkHandler

/**
 * 认领入口统一分发：
 * `file:` 开头时读本地文件；否则按原始 payload 处理（订阅 / 远程 URL / 规则文本等）。
 * 文件读取走 `BackupFileOps`，读取失败统一包装为 NoStackTraceException。
 */
fun readImportPayload(text: String): String {
    if (!text.startsWith("file:", ignoreCase = true)) return text
    val path = text.toLocalFilePath()
    return try {
        BackupFileOps.readText(path)
    } catch (e: Exception) {
        throw NoStackTraceException("文件读取失败: $path (${e.message})")
    }
}

/** file: URI → 本地路径。 */
fun String.toLocalFilePath(): String {
    if (!startsWith("file:", ignoreCase = true)) return this
    // 裁掉 scheme，得到 //host/path | ///path | 相对路径 等
    val rest = percentDecode(substring(5))

    val p =
        if (rest.startsWith("///") || rest.startsWith("\\\\\\")) {
            // /// → 本地文件（空 authority），裁到单斜杠绝对路径
            rest.substring(2)
        } else if (rest.startsWith("//") || rest.startsWith("\\\\")) {
            // 单层 // → authority + path：host=localhost/空 → 本地路径；其他 host 保留 //host+path
            val slash = rest.indexOfAny(charArrayOf('/', '\\'), 2)
            if (slash < 0) {
                rest.substring(2)
            } else {
                val host = rest.substring(2, slash)
                val path = rest.substring(slash)
                if (host.isEmpty() || host.equals("localhost", true)) path else "//$host$path"
            }
        } else {
            rest
        }

    // 仅 /C:/x/... 或 \C:\x\... 形式剔除前导斜杠；其他路径保留 /。
    if (p.length >= 3 && (p[0] == '/' || p[0] == '\\') && (p[1] in 'a'..'z' || p[1] in 'A'..'Z') && p[2] == ':' &&
        (p.length == 3 || p[3] == '/' || p[3] == '\\')
    ) {
        // Only a drive-letter form such as "/C:" or "/C:/x" loses its leading slash; "/tmp" keeps
        // it because its third character is not ':'.
        return p.substring(1)
    }
    return p
}

/**
 * 只把 %XX 转成字节再解 UTF-8（按字节累积，多字节 UTF-8 不乱码）。
 * 不做 '+'→空格。
 */
private fun percentDecode(s: String): String {
    if ('%' !in s) return s
    val sb = StringBuilder(s.length)
    // Consecutive %XX bytes collect here, so "%E4%B8%AD" decodes as one three-byte UTF-8
    // character.
    val byteBuf = ArrayList<Byte>()

    fun flushBytes() {
        if (byteBuf.isNotEmpty()) {
            sb.append(byteBuf.toByteArray().decodeToString())
            byteBuf.clear()
        }
    }
    var i = 0
    while (i < s.length) {
        val c = s[i]
        // Two characters must follow '%'; a trailing '%' or a non-hex pair such as "%zz" is copied
        // literally.
        if (c == '%' && i + 2 < s.length) {
            val hi = s[i + 1].digitToIntOrNull(16)
            val lo = s[i + 2].digitToIntOrNull(16)
            if (hi != null && lo != null) {
                byteBuf.add(((hi shl 4) or lo).toByte())
                i += 3
                continue
            }
        }
        // Pending bytes are decoded before the literal character so output order matches input.
        flushBytes()
        sb.append(c)
        i++
    }
    // Decodes bytes left over when the string ends with an escape.
    flushBytes()
    return sb.toString()
}

private val bookFileExtensions = setOf("txt", "epub", "umd", "pdf", "mobi", "azw", "azw3")

/** A file opened with the program: book files go to the local-book import, others to the import that reads them. */
fun dispatchFileAssociation(fileUri: String): Boolean {
    val ext = fileUri.toLocalFilePath().substringAfterLast('.', "").lowercase()
    LegadoDeepLinkHandler.offer(if (ext in bookFileExtensions) "localBook" else "auto", fileUri)
    return true
}
