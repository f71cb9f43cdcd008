package io.legado.app.lib.epublib.util

import io.legado.app.lib.epublib.domain.Resource

object ResourceUtil {
    private fun String.escapeXml() = replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /**
     * An XHTML chapter from the [template], whose `{title}` and `{content}` are replaced; content
     * lines become paragraphs, and `<img>` lines stay images.
     */
    fun createChapterResource(title: String, content: String, template: String, href: String): Resource {
        val body = content.lines().filter { it.isNotBlank() }.joinToString("\n") { line ->
            if (line.trimStart().startsWith("<img", true)) line.trim().replace(Regex("/?>$"), "/>") else "<p>${line.trim().escapeXml()}</p>"
        }
        val html = template.replace("{title}", title.escapeXml()).replace("{content}", body)
        return Resource(html.toByteArray(), href, "application/xhtml+xml")
    }
}
