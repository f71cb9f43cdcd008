/*
 * Exercises the rule syntaxes on fixed HTML and JSON: default and @css element rules, indexes and
 * exclusions, regex cleanup, alternatives and joins, JSONPath, XPath, regex captures, templates
 * and JavaScript. It also covers per-book variables and URL rule options.
 */
package io.legado.app.model.analyzeRule

import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookSource
import kotlin.test.Test
import kotlin.test.assertEquals

class AnalyzeRuleTest {
    private val html = """<div class="list"><a href="/b/1" class="n">One</a><a href="/b/2" class="n">Two</a>
        <a href="/b/3" class="n">Three</a></div><p id="c">x<br>Ch 1 (ad)</p>"""
    private fun rule(content: Any?) = AnalyzeRule().setContent(content, "http://site.test/dir/page")

    @Test
    fun cssIndexAttrAndCombinators() {
        val r = rule(html)
        assertEquals("Two", r.getString("class.n.1@text"))
        // An index of -1 counts from the end, so it picks the last link.
        assertEquals("Three", r.getString("class.list@tag.a.-1@text"))
        // "!1" excludes index 1, leaving One and Three.
        assertEquals(listOf("One", "Three"), r.getStringList("class.list@a!1@text"))
        assertEquals("http://site.test/b/2", r.getString("@css:.list > a:nth-child(2)@href", isUrl = true))
        assertEquals(3, r.getElements("@css:a.n").size)
        // The two text nodes "x" and "Ch 1 (ad)" come back joined by a newline; the regex after ##
        // strips " (ad)" and the leading "x" line.
        assertEquals("Ch 1", r.getString("id.c@textNodes##\\s*\\(ad\\)|^x\\n"))
        // The first rule finds nothing, so || falls through to the second.
        assertEquals("One", r.getString("class.none@text||class.n.0@text"))
        assertEquals("One\nThree", r.getString("class.n.0@text&&class.n.2@text"))
        // %% interleaves the two result lists item by item.
        assertEquals(listOf("One", "/b/1", "Two", "/b/2"), r.getStringList("class.n@text%%class.n@href").take(4))
    }

    @Test
    fun jsonPathXPathRegexAndJs() {
        val json = """{"data":{"books":[{"id":7,"name":"A","tags":["x","y"]},{"id":8,"name":"B","tags":[]}]}}"""
        val r = rule(json)
        val items = r.getElements("$.data.books[*]")
        assertEquals(listOf("A", "B"), items.map { rule(it).getString("$.name") })
        assertEquals("/book/7", rule(items[0]).getString("/book/{{$.id}}"))
        assertEquals("x,y", rule(items[0]).getString("@json:$.tags[*]@js:result.join(',')"))
        assertEquals(listOf("/b/1", "/b/2", "/b/3"), rule(html).getStringList("//div[@class='list']/a/@href"))
        val links = rule(html).getElements("@xpath://a")
        assertEquals("Two", rule(links[1]).getString("//a/text()"))
        // A rule starting with ":" is a regex; each match becomes an element, and the next rule
        // reads that match's groups as $1 and $2.
        val matches = rule("a=1;b=2;").getElements(":(\\w)=(\\d);")
        assertEquals(listOf("a:1", "b:2"), matches.map { rule(it).getString("$1:$2") })
        assertEquals("ONE!", rule(html).getString("class.n.0@text<js>result.toUpperCase() + '!'</js>"))
        val js = rule(null)
        js.put("t", "v1")
        assertEquals("djE=|v1", js.getString("@js:java.base64Encode(java.get('t')) + '|' + java.base64Decode('djE=')"))
    }

    @Test
    fun variablesStayWithTheirBook() {
        val source = BookSource("http://site.test", "Site")
        val first = Book(bookUrl = "http://site.test/b/1")
        AnalyzeRule(first, source).put("id", "1")
        assertEquals("1", AnalyzeRule(first, source).get("id"))
        assertEquals("", AnalyzeRule(Book(bookUrl = "http://site.test/b/2"), source).get("id"))
    }

    @Test
    fun urlRuleTemplatesAndOptions() {
        val u = AnalyzeUrlCore("/s?q={{key}}&p=<1,2,3>&n={{page * 10}},{'method':'POST','body':'k={{key}}','charset':'gbk'}",
            key = "C# 书", page = 2, baseUrl = "http://site.test/x/")
        // The path resolves against the base URL's host, and <1,2,3> takes the entry for page 2.
        // {{page * 10}} gives 20, and the charset option sets how the key is percent-encoded.
        assertEquals("http://site.test/s?q=C%23+%CA%E9&p=2&n=20", u.url)
        assertEquals("POST" to "k=C%23+%CA%E9", u.method to u.body)
    }
}
