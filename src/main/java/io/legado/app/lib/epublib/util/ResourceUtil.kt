package io.legado.app.lib.epublib.util

import io.legado.app.lib.epublib.domain.Resource

object ResourceUtil {
    private fun String.escapeXml() = replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /**
     * An XHTML chapter from the [template], whose `{title}` and `{content}` are replaced; content
     * lines become paragraphs, and lines that are only an `<img src="...">` stay images.
     */
    fun createChapterResource(title: String, content: String, template: String, href: String): Resource {
        val body = content.lines().filter { it.isNotBlank() }.joinToString("\n") { line ->
            if (Regex("<img src=\"[^\"<>]*\"/?>", RegexOption.IGNORE_CASE).matches(line.trim())) line.trim().replace(Regex("/?>$"), "/>") else "<p>${line.trim().escapeXml()}</p>"
        }
        val html = template.replace("{title}", title.escapeXml()).replace("{content}", body)
        return Resource(html.toByteArray(), href, "application/xhtml+xml")
    }
}
