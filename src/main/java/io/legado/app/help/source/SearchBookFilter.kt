/*
 * Source filter rules: hide search and explore results whose name or author matches a rule of the
 * source's scope (or of no scope), and store the rules.
 */
package io.legado.app.help.source

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.SearchBook
import io.legado.app.data.entities.SourceFilterRule

object SearchBookFilter {
    private val dao get() = AppDbProviders.get().sourceFilterRuleDao

    suspend fun rulesInScope(scope: String): List<SourceFilterRule> = dao.inScope(scope)

    suspend fun save(rule: SourceFilterRule, isNew: Boolean) {
        if (isNew) {
            if (rule.order == 0) rule.order = (dao.all().maxOfOrNull { it.order } ?: 0) + 1
            dao.insert(rule)
        } else dao.update(rule)
    }

    suspend fun delete(rule: SourceFilterRule) = dao.delete(rule)

    /** [books] less those an enabled rule matches; with no database (tests, tools) nothing is hidden. */
    suspend fun filter(scope: String, books: List<SearchBook>): List<SearchBook> {
        val rules = runCatching { rulesInScope(scope) }.getOrDefault(emptyList()).filter { it.enabled && it.pattern.isNotEmpty() }
        if (rules.isEmpty()) return books
        val matchers = rules.map { r ->
            val re = if (r.isRegex) runCatching { Regex(r.pattern) }.getOrNull() else null
            { s: String -> if (r.isRegex) re?.containsMatchIn(s) == true else s.contains(r.pattern) }
        }
        return books.filter { b -> matchers.none { m -> m(b.name) || m(b.author) } }
    }
}
