/*
 * Turns raw chapter text into a BookContent. ContentProcessor selects the enabled replace rules
 * that apply to one book, runs the title and content rules, converts the Chinese script and splits
 * the text into trimmed paragraphs. The rule list is loaded once and cached until upReplaceRules
 * runs again. ContentProcessorAccessor keeps one processor per name and origin pair and can reload
 * all of them after the rules are edited.
 */
package io.legado.app.help.book

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.data.entities.ReplaceRule
import io.legado.app.help.config.AppConfigProviders
import com.github.houbb.opencc4j.util.ZhConverterUtil
import io.legado.app.utils.ProviderRegistry
import java.util.concurrent.ConcurrentHashMap

/** A chapter ready for layout: display title, paragraphs, and the replace rules that changed it. */
class BookContent(val title: String, val textList: List<String>, val effectiveReplaceRules: List<ReplaceRule>) {
    override fun toString() = textList.joinToString("\n")
}

/**
 * Applies the enabled replace rules whose scope takes in the book (by name or source URL), then the
 * Chinese conversion that the settings choose (1 simplified to traditional, 2 traditional to simplified).
 */
class ContentProcessor(private val bookName: String, private val bookOrigin: String) {
    @Volatile
    private var rules: List<ReplaceRule>? = null

    suspend fun upReplaceRules() {
        // Rules with an empty pattern are dropped here.
        rules = AppDbProviders.get().replaceRuleDao.allEnabled().filter { it.pattern.isNotEmpty() && inScope(it) }
    }

    private fun inScope(r: ReplaceRule): Boolean {
        // For example, scope "BookA; site" gives [BookA, site]. A match in excludeScope wins over
        // scope.
        fun names(s: String?) = s.orEmpty().split(',', ';', '\n').map { it.trim() }.filter { it.isNotEmpty() }
        val scope = names(r.scope)
        return (scope.isEmpty() || bookName in scope || bookOrigin in scope) &&
            names(r.excludeScope).none { it == bookName || it == bookOrigin }
    }

    /**
     * A pattern that fails, such as an invalid regex, leaves the text unchanged.
     */
    private fun apply(r: ReplaceRule, s: String): String = runCatching {
        if (r.isRegex) s.replace(Regex(r.pattern), r.replacement) else s.replace(r.pattern, r.replacement)
    }.getOrDefault(s)

    suspend fun getContent(
        book: Book,
        chapter: BookChapter,
        content: String,
        useReplace: Boolean = book.config.useReplaceRule ?: true,
        chineseConvert: Boolean = true,
    ): BookContent {
        // The first call loads the rules; after that the cached rules are reused until
        // upReplaceRules runs.
        if (useReplace && this.rules == null) upReplaceRules()
        val rules = if (useReplace) this.rules.orEmpty() else emptyList()
        // A title rule counts as effective only when it changes the raw title.
        val effective = rules.filter { it.scopeTitle && apply(it, chapter.title) != chapter.title }.toMutableList()
        // The setting is ignored when chineseConvert is false or no config is registered. Any
        // value other than 1 or 2 keeps the text as is.
        val convert: (String) -> String = when (AppConfigProviders.getOrNull()?.chineseConverterType?.takeIf { chineseConvert }) {
            1 -> ZhConverterUtil::toTraditional
            2 -> ZhConverterUtil::toSimple
            else -> { s -> s }
        }
        val title = convert(chapter.getDisplayTitle(rules, useReplace))
        var text = content
        for (r in rules) {
            if (!r.scopeContent) continue
            val t = apply(r, text)
            // Content rules run in list order on the running text, and each rule that changed it
            // is recorded once.
            if (t != text) {
                text = t
                if (r !in effective) effective += r
            }
        }
        text = convert(text)
        var list = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        // Drops a first paragraph that repeats the title, either converted or raw.
        if (book.config.sameTitleRemoved && list.firstOrNull()?.let { it == title || it == chapter.title } == true) {
            list = list.drop(1)
        }
        return BookContent(title, list, effective)
    }
}

/** One [ContentProcessor] per book, kept until [clear]. */
class ContentProcessorAccessor {
    private val processors = ConcurrentHashMap<String, ContentProcessor>()

    /**
     * The key joins name and origin with a newline, so the same name from two sources gets two
     * processors.
     */
    fun get(book: Book): ContentProcessor =
        processors.getOrPut(book.name + "\n" + book.origin) { ContentProcessor(book.name, book.origin) }

    /** Reloads the rules after they were edited. */
    suspend fun upReplaceRules() {
        processors.values.forEach { it.upReplaceRules() }
    }

    fun clear() = processors.clear()
}

object ContentProcessorProviders : ProviderRegistry<ContentProcessorAccessor>({ ContentProcessorAccessor() })
