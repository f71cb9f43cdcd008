/*
 * A book source's explore URL rule as a list of kinds: a JSON array of {title, url, style}, or
 * `title::url` entries one a line (or joined by `&&`); `@js:`/`<js>` rules are run first.
 */
package io.legado.app.help.source

import io.legado.app.data.entities.BookSource
import io.legado.app.data.entities.rule.ExploreKind
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.model.analyzeRule.AnalyzeRule
import io.legado.app.utils.KS_JSON
import kotlinx.coroutines.withContext

suspend fun BookSource.exploreKinds(): List<ExploreKind> = withContext(ioDispatcher) {
    var rule = exploreUrl?.trim().orEmpty()
    if (rule.isEmpty()) return@withContext emptyList()
    if (rule.startsWith("@js:", true) || rule.startsWith("<js>", true)) {
        val js = if (rule.startsWith("@js:", true)) rule.substring(4) else rule.substring(4).substringBeforeLast("</js>")
        rule = AnalyzeRule.str(AnalyzeRule(null, this@exploreKinds).setContent(null, bookSourceUrl).evalJS(js)).trim()
    }
    if (rule.startsWith("[")) {
        KS_JSON.decodeFromString<List<ExploreKind>>(rule)
    } else {
        rule.split(Regex("(&&|\n)+")).map { it.trim() }.filter { it.isNotEmpty() }.map { line ->
            ExploreKind(line.substringBefore("::").trim(), line.substringAfter("::", "").trim().ifEmpty { null })
        }
    }
}
