/*
 * Runs the rules a book source is written in against one page: CSS through ksoup (default form
 * `class.x.0@tag.a@href`, or `@css:selector@attr`), JSONPath (`$.`, `@json:`), XPath (`//`,
 * `@xpath:`), regex (`:regex` lists, `$1` fields, `##regex##replacement` suffix), the `&&`, `||`
 * and `%%` combinators, `{{...}}` templates and JavaScript (`<js>...</js>`, `@js:`).
 */
package io.legado.app.model.analyzeRule

import com.fleeksoft.ksoup.Ksoup
import com.fleeksoft.ksoup.nodes.Element
import com.fleeksoft.ksoup.nodes.TextNode
import com.jayway.jsonpath.DocumentContext
import com.jayway.jsonpath.JsonPath
import com.jayway.jsonpath.PathNotFoundException
import io.legado.app.data.entities.BaseSource
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.data.entities.SearchBook
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.util.concurrent.ConcurrentHashMap
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.xpath.XPathConstants
import javax.xml.xpath.XPathExpressionException
import javax.xml.xpath.XPathFactory
import org.w3c.dom.Node as XNode
import org.w3c.dom.NodeList

/**
 * When book is a Book or a SearchBook, put and get keep rule variables on it. For any other value,
 * they use a per-source map shared by every instance.
 */
class AnalyzeRule(val book: Any? = null, val source: BaseSource? = null) {
    /**
     * The current page is what run starts from and what evalJS sees as its default result and as
     * "src".
     */
    var content: Any? = null
        private set
    /**
     * setContent with a null baseUrl keeps the earlier one, so field rules on list items still
     * resolve against the page URL.
     */
    var baseUrl: String? = null
        private set
    var chapter: BookChapter? = null

    /** Groups of one `:regex` list match, read by `$1`-style field rules. */
    class RegexMatch(val groups: List<String>)

    private enum class Mode { Css, Default, Json, XPath, Regex }

    /**
     * This returns this for chaining. The parse caches compare content by identity, so a new
     * content object is parsed again on first use.
     */
    fun setContent(content: Any?, baseUrl: String? = null): AnalyzeRule {
        this.content = content
        if (baseUrl != null) this.baseUrl = baseUrl
        return this
    }

    fun getString(rule: String?, isUrl: Boolean = false): String {
        if (rule.isNullOrBlank()) return ""
        // A list result is joined with newlines. For example, ["a", "b"] becomes "a\nb", and a
        // single value is returned as text.
        val s = run(rule, false).let { if (it is List<*>) it.joinToString("\n") { v -> str(v) } else str(it) }
        return if (isUrl) absoluteUrl(s) else s
    }

    fun getStringList(rule: String?, isUrl: Boolean = false): List<String> {
        if (rule.isNullOrBlank()) return emptyList()
        val list = when (val r = run(rule, false)) {
            null -> emptyList()
            is List<*> -> r.map { str(it) }
            else -> listOf(str(r))
        }.filter { it.isNotEmpty() }
        // Empty strings are dropped. URL lists are resolved first and then de-duplicated, so two
        // relative links to the same page appear once.
        return if (isUrl) list.map { absoluteUrl(it) }.distinct() else list
    }

    /** The items of a list rule (book list, chapter list), each usable as content for field rules. */
    fun getElements(rule: String): List<Any> = when (val r = run(rule, true)) {
        // run is called with elements true, so CSS and XPath return nodes rather than text. A
        // string result starting with "[" is read as a JSON array. If that array cannot be parsed,
        // the result is empty.
        null -> emptyList()
        is List<*> -> r.filterNotNull()
        is String -> if (r.trimStart().startsWith("[")) (parseJson(r) as? List<*>)?.filterNotNull().orEmpty() else listOf(r)
        else -> listOf(r)
    }

    fun absoluteUrl(url: String): String {
        val u = url.trim()
        if (u.isEmpty() || u.startsWith("data:") || u.contains("://")) return u
        // Anything after "#" or ",{" in the base is removed before parsing. The source key serves
        // as the base when no baseUrl has been set.
        val base = (baseUrl ?: source?.key)?.substringBefore('#')?.substringBefore(",{")?.toHttpUrlOrNull() ?: return u
        // A ",{" at index 0 is not treated as an options part.
        val opts = u.indexOf(",{").takeIf { it > 0 }
        val path = if (opts != null) u.substring(0, opts) else u
        return (base.resolve(path)?.toString() ?: u) + (opts?.let { u.substring(it) } ?: "")
    }

    /**
     * Keys in extra override the standard bindings, because later map entries win. The source's
     * jsLib is passed unless it starts with "{".
     */
    fun evalJS(js: String, result: Any? = content, extra: Map<String, Any?> = emptyMap()): Any? =
        RhinoJs.eval(js, mapOf("java" to JsExtensions(this), "result" to result, "baseUrl" to baseUrl,
            "book" to book, "chapter" to chapter, "source" to source, "src" to content.takeIf { it is String }) + extra,
            source?.jsLib?.takeUnless { it.trimStart().startsWith("{") })

    /** Rule variables: kept on the book (or search result) when there is one, else on the source for this session. */
    fun put(key: String, value: String): String {
        // A Book's or SearchBook's variables are kept as one JSON object in its variable field.
        // With no source, the shared map uses an empty key.
        when (book) {
            is Book -> book.variable = putVar(book.variable, key, value)
            is SearchBook -> book.variable = putVar(book.variable, key, value)
            else -> variables.getOrPut(source?.key.orEmpty()) { ConcurrentHashMap() }[key] = value
        }
        return value
    }

    fun get(key: String): String {
        // The book's own JSON is checked first. A missing key falls back to the per-source map,
        // and the result is "" when neither has the key.
        val own = when (book) {
            is Book -> book.variable
            is SearchBook -> book.variable
            else -> null
        }?.let { (parseJson(it) as? Map<*, *>)?.get(key)?.toString() }
        return own ?: variables[source?.key.orEmpty()]?.get(key).orEmpty()
    }

    /**
     * An existing JSON object keeps its keys and their order, and only the given key is set or
     * overwritten. Text that is not a JSON object is replaced by a new object holding just this
     * key.
     */
    private fun putVar(json: String?, key: String, value: String): String =
        toJson(LinkedHashMap((json?.let { parseJson(it) } as? Map<*, *>).orEmpty()).apply { put(key, value) })

    // ---- rule steps: rules, <js> blocks and @js: tails run in turn, each on the last result

    private fun run(rule: String, elements: Boolean): Any? {
        // Each step receives the previous step's result, so in "class.t@text@js:result.trim()" the
        // JavaScript sees the extracted text.
        var result: Any? = content
        for ((isJs, text) in steps(rule)) {
            result = if (isJs) evalJS(text, result) else evalRule(result, text, elements)
        }
        return result
    }

    /**
     * For example, "a<js>f()</js>b@js:g()" splits into rule "a", JS "f()", rule "b" and JS "g()".
     * Blank rule pieces are skipped.
     */
    private fun steps(rule: String): List<Pair<Boolean, String>> {
        val out = ArrayList<Pair<Boolean, String>>()
        fun addRule(r: String) {
            val i = r.indexOf("@js:")
            if (i < 0) { if (r.isNotBlank()) out += false to r.trim(); return }
            if (r.substring(0, i).isNotBlank()) out += false to r.substring(0, i).trim()
            // Everything after the first "@js:" is JavaScript, including any later "@js:".
            out += true to r.substring(i + 4)
        }
        var rest = rule
        while (true) {
            val a = rest.indexOf("<js>", ignoreCase = true)
            if (a < 0) break
            // A "<js>" with no closing tag takes the rest of the rule as JavaScript.
            val b = rest.indexOf("</js>", a, ignoreCase = true).takeIf { it > 0 } ?: rest.length
            addRule(rest.substring(0, a))
            out += true to rest.substring(a + 4, b)
            rest = if (b + 5 <= rest.length) rest.substring(b + 5) else ""
        }
        addRule(rest)
        return out
    }

    private fun evalRule(content: Any?, rule: String, elements: Boolean): Any? {
        // A rule containing "{{" is handled only as a template. Combinators and regex suffixes in
        // it are not applied at this level.
        if ("{{" in rule) return template(content, rule)
        var lastMode: Mode? = null
        val (parts, ops) = splitCombined(rule)
        val results = ArrayList<List<Any?>>()
        for (part in parts) {
            // With "||", the remaining parts are not evaluated once any earlier part returned
            // something.
            if (ops.firstOrNull() == "||" && results.any { it.isNotEmpty() }) break
            // A part without its own prefix inherits the mode of the part before it. For example,
            // in "@json:$.a||b", the "b" is read as JSONPath.
            val (r, mode) = mode(content, part, lastMode)
            lastMode = mode
            results += evalOne(content, r, mode, elements)
        }
        val op = ops.firstOrNull()
        // "||" keeps the first non-empty result, and "&&" concatenates all results. "%%"
        // interleaves them by index: [[a1, a2], [b1]] becomes [a1, b1, a2].
        val list: List<Any?> = when (op) {
            "||" -> results.firstOrNull { it.isNotEmpty() }.orEmpty()
            "%%" -> (0 until (results.maxOfOrNull { it.size } ?: 0)).flatMap { i -> results.mapNotNull { it.getOrNull(i) } }
            else -> results.flatten()
        }
        // A single value is unwrapped unless elements are wanted, so a one-item result reaches
        // getString as the item itself.
        return if (!elements && list.size == 1) list[0] else list
    }

    /** `{{x}}`: x is a rule when it starts like one, else JavaScript; the rest of the text stays. */
    private fun template(content: Any?, rule: String): String =
        Regex("\\{\\{([\\s\\S]*?)}}").replace(rule) { m ->
            val x = m.groupValues[1].trim()
            val isRule = x.startsWith("@@") || x.startsWith("$.") || x.startsWith("//") ||
                Regex("^@(css|json|xpath):", RegexOption.IGNORE_CASE).containsMatchIn(x)
            if (isRule) AnalyzeRule(book, source).setContent(content, baseUrl).getString(x.removePrefix("@@"))
            else str(evalJS(x, content))
        }

    private fun splitCombined(rule: String): Pair<List<String>, List<String>> {
        // Only the first operator found, checked in the order "&&", "||", "%%", is split on. Other
        // operators stay inside the parts, and empty parts are dropped.
        val op = listOf("&&", "||", "%%").firstOrNull { it in rule } ?: return listOf(rule) to emptyList()
        val parts = rule.split(op).map { it.trim() }.filter { it.isNotEmpty() }
        return parts to List(parts.size - 1) { op }
    }

    /**
     * Explicit prefixes win first, then "$." or "$[" for JSON and "/" for XPath. Regex mode
     * applies to a ":" rule or whenever the content is a RegexMatch. Next the previous part's mode
     * is used. Finally, JSON is chosen for maps, lists and strings starting with "{" or "[".
     */
    private fun mode(content: Any?, rule: String, last: Mode?): Pair<String, Mode> {
        val lower = rule.lowercase()
        return when {
            lower.startsWith("@css:") -> rule.substring(5) to Mode.Css
            lower.startsWith("@json:") -> rule.substring(6) to Mode.Json
            lower.startsWith("@xpath:") -> rule.substring(7) to Mode.XPath
            rule.startsWith("$.") || rule.startsWith("$[") -> rule to Mode.Json
            rule.startsWith("/") -> rule to Mode.XPath
            rule.startsWith(":") || content is RegexMatch -> rule to Mode.Regex
            last != null -> rule to last
            content is Map<*, *> || content is List<*> || (content is String && content.trimStart().let { it.startsWith("{") || it.startsWith("[") }) -> rule to Mode.Json
            else -> rule to Mode.Default
        }
    }

    private fun evalOne(content: Any?, ruleWithRegex: String, mode: Mode, elements: Boolean): List<Any?> {
        // The suffix "##regex##replacement" rewrites each value as text, and a trailing "###"
        // replaces the first match only. For example, "a1b2" with "##\d##x" gives "axbx", while
        // "##\d##x###" gives "axb2". With no replacement given, matches are deleted.
        val first = ruleWithRegex.endsWith("###")
        val segs = (if (first) ruleWithRegex.dropLast(3) else ruleWithRegex).split("##")
        val rule = segs[0]
        val list: List<Any?> = when (mode) {
            Mode.Json -> json(content, rule)
            Mode.XPath -> xpath(content, rule, elements)
            Mode.Regex -> regex(content, rule)
            else -> css(content, rule, mode == Mode.Css, elements)
        }
        if (segs.size < 2) return list
        val re = Regex(segs[1])
        val rep = segs.getOrElse(2) { "" }
        return list.map { v -> str(v).let { if (first) re.replaceFirst(it, rep) else re.replace(it, rep) } }
    }

    // ---- JSONPath

    private fun json(content: Any?, path: String): List<Any?> {
        if (content == null) return emptyList()
        // The parsed document is reused only when the very same content object is seen again. A
        // single value, a list and a missing path are all normalised to lists.
        val ctx = parsedJson?.takeIf { it.first === content }?.second
            ?: (if (content is Map<*, *> || content is List<*>) JsonPath.parse(content) else JsonPath.parse(str(content)))
                .also { parsedJson = content to it }
        // A missing path gives an empty result. Other JsonPath errors propagate to the caller.
        val r = try {
            ctx.read<Any?>(path)
        } catch (_: PathNotFoundException) {
            null
        }
        return when (r) {
            null -> emptyList()
            is List<*> -> r
            else -> listOf(r)
        }
    }

    // ---- CSS through ksoup

    // the last parsed page, DOM and JSON, so the field rules of one page parse it once
    private var parsed: Pair<Any, Element>? = null
    /**
     * The caches compare by identity (===), so an equal string in a different object is parsed
     * again.
     */
    private var parsedDom: Pair<Any, XNode>? = null
    private var parsedJson: Pair<Any, DocumentContext>? = null

    /**
     * An XNode is re-parsed from its textContent, so only its text, not its markup, reaches ksoup.
     */
    private fun element(content: Any?): Element? = when (content) {
        is Element -> content
        null -> null
        else -> parsed?.takeIf { it.first === content }?.second
            ?: Ksoup.parse(if (content is XNode) content.textContent.orEmpty() else str(content), baseUrl ?: "").also { parsed = content to it }
    }

    /**
     * These names act as an extractor only when the rule has a single segment. With several
     * segments, the last segment is always the extractor, and any other name is read as an
     * attribute.
     */
    private val extractors = setOf("text", "textNodes", "ownText", "html", "all", "href", "src")

    private fun css(content: Any?, rule: String, pureCss: Boolean, elements: Boolean): List<Any?> {
        val root = element(content) ?: return emptyList()
        val segs = if (pureCss) {
            val at = rule.lastIndexOf('@')
            if (elements || at < 0) listOf(rule) else listOf(rule.substring(0, at), rule.substring(at + 1))
        } else rule.split('@').filter { it.isNotEmpty() }
        val last = segs.lastOrNull() ?: return emptyList()
        val extractor = when {
            elements -> null
            segs.size > 1 -> last
            last in extractors -> last
            else -> null
        }
        val selectors = if (extractor != null) segs.dropLast(1) else segs
        var current = listOf(root)
        // Each selector is applied to every element from the previous step, and the results are
        // flattened in document order.
        for (s in selectors) current = current.flatMap { select(it, s, pureCss) }
        if (elements) return current
        // Without an extractor the element's text is returned. Empty values are dropped.
        return current.map { e ->
            when (extractor ?: "text") {
                "text" -> e.text()
                "ownText" -> e.ownText()
                "textNodes" -> e.textNodes().map { it.text().trim() }.filter { it.isNotEmpty() }.joinToString("\n")
                "html" -> e.html()
                "all" -> e.outerHtml()
                else -> e.attr(extractor!!)
            }
        }.filter { it.isNotEmpty() }
    }

    /**
     * For example, "tag.li.0" keeps the first li and "tag.li.-1" the last. "tag.li!0" keeps all li
     * except the first. An index out of range selects nothing.
     */
    private val indexRe = Regex("^(.+?)([.!])(-?\\d+)$")

    private fun select(e: Element, seg: String, pureCss: Boolean): List<Element> {
        val m = if (pureCss) null else indexRe.find(seg)
        val sel = m?.groupValues?.get(1) ?: seg
        val found: List<Element> = when {
            pureCss -> e.select(sel)
            sel == "children" -> e.children()
            // Spaces join class names, so "class.a b" matches elements that have both a and b.
            sel.startsWith("class.") -> e.select("." + sel.substring(6).trim().replace(' ', '.'))
            sel.startsWith("id.") -> listOfNotNull(e.getElementById(sel.substring(3)))
            sel.startsWith("tag.") -> e.select(sel.substring(4))
            // This matches elements whose own text contains the given value.
            sel.startsWith("text.") -> e.select(":containsOwn(${sel.substring(5)})")
            else -> e.select(sel)
        }
        if (m == null) return found
        val i = m.groupValues[3].toInt()
        val idx = if (i < 0) found.size + i else i
        return if (m.groupValues[2] == "!") found.filterIndexed { k, _ -> k != idx } else listOfNotNull(found.getOrNull(idx))
    }

    // ---- XPath over a W3C DOM built from ksoup; an item of a list is its own document, so `//` stays inside it

    private fun xpath(content: Any?, rule: String, elements: Boolean): List<Any?> {
        if (content == null) return emptyList()
        // The XPath tree is built once per content object. An XNode that is already its document's
        // root is used directly. Any other node is copied into a new document, so "//" searches
        // only inside that item.
        val node: XNode = parsedDom?.takeIf { it.first === content }?.second ?: when (content) {
            is XNode -> if (content.ownerDocument?.documentElement === content) content
            else w3c { doc -> doc.appendChild(doc.importNode(content, true)) }
            else -> element(content)!!.let { e -> w3c { doc -> toW3c(e, doc, doc) } }
        }.also { parsedDom = content to it }
        val xp = XPathFactory.newInstance().newXPath()
        // Expressions whose result is not a node set, such as "string(//a)" or "count(//p)", fail
        // as a node set and are evaluated again as text. If that second evaluation also fails, the
        // error propagates.
        val nodes = try {
            xp.evaluate(rule, node, XPathConstants.NODESET) as NodeList
        } catch (_: XPathExpressionException) {
            return listOf(xp.evaluate(rule, node, XPathConstants.STRING) as String)
        }
        val list = (0 until nodes.length).map { nodes.item(it) }
        // When elements are wanted the nodes are returned. Otherwise their trimmed text is
        // returned, with empty strings dropped.
        return if (elements) list else list.map { it.textContent.trim() }.filter { it.isNotEmpty() }
    }

    private fun w3c(fill: (org.w3c.dom.Document) -> Unit): org.w3c.dom.Document =
        DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().also(fill)

    /**
     * The ksoup Document itself is not copied: its children attach to the given parent. Tags or
     * attributes that the W3C DOM rejects are skipped, and the children of a skipped tag attach to
     * its parent. Text placed directly under the document is dropped.
     */
    private fun toW3c(e: Element, doc: org.w3c.dom.Document, parent: XNode) {
        val el = if (e is com.fleeksoft.ksoup.nodes.Document) null
        else runCatching { doc.createElement(e.tagName()) }.getOrNull()
        el?.let { x ->
            e.attributes().forEach { a -> runCatching { x.setAttribute(a.key, a.value) } }
            parent.appendChild(x)
        }
        val target: XNode = el ?: parent
        for (n in e.childNodes()) when (n) {
            is Element -> toW3c(n, doc, target)
            is TextNode -> if (target !== doc) target.appendChild(doc.createTextNode(n.text()))
        }
    }

    // ---- regex: `:regex` gives one RegexMatch per hit; `$1` reads a group of the current match

    private fun regex(content: Any?, rule: String): List<Any?> {
        if (content is RegexMatch) {
            // For example, with groups ["ab12", "12"], the rule "id=$1" gives "id=12". A group
            // number out of range gives "".
            return listOf(Regex("\\$(\\d+)").replace(rule) { content.groups.getOrElse(it.groupValues[1].toInt()) { "" } })
        }
        val text = str(content)
        // The leading ":" is removed, and each match becomes one RegexMatch with the whole match
        // as group 0.
        return Regex(rule.removePrefix(":")).findAll(text).map { m -> RegexMatch(m.groupValues) }.toList()
    }

    companion object {
        /**
         * This map is shared by every instance for the life of the process and is keyed by source
         * key.
         */
        private val variables = ConcurrentHashMap<String, MutableMap<String, String>>()

        /** Lenient JSON (single quotes allowed) to maps, lists and values. */
        fun parseJson(s: String): Any? = runCatching { JsonPath.parse(s).json<Any?>() }.getOrNull()
        fun toJson(v: Any): String = JsonPath.parse(v).jsonString()

        /** A rule result as text: JSON objects as JSON, elements as their outer HTML, whole numbers without ".0". */
        fun str(v: Any?): String = when (v) {
            // A Double with no fraction loses its ".0", so 3.0 gives "3" while 2.5 stays "2.5". A
            // RegexMatch gives its whole match.
            null -> ""
            is String -> v
            is Map<*, *>, is List<*> -> toJson(v)
            is Element -> v.outerHtml()
            is XNode -> v.textContent
            is Double -> if (v % 1.0 == 0.0 && !v.isInfinite()) v.toLong().toString() else v.toString()
            is RegexMatch -> v.groups.firstOrNull().orEmpty()
            else -> v.toString()
        }
    }
}
