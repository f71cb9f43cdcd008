package io.legado.app.lib.epublib.domain

import java.io.InputStream

/** A file of the book: its bytes, its path inside the EPUB and its media type. */
class Resource(val data: ByteArray, val href: String, val mediaType: String)

/** Gives the bytes of a resource only when they are written. */
interface LazyResourceProvider {
    fun getResourceStream(href: String): InputStream
}

/** An entry of the table of contents, with the entries nested under it. */
class TOCReference(val title: String, val resource: Resource) {
    val children = ArrayList<TOCReference>()
}

/** The content of an EPUB being built: its files, reading order (spine) and table of contents. */
class EpubBook {
    val resources = ArrayList<Resource>()
    val spine = ArrayList<Resource>()
    val tableOfContents = ArrayList<TOCReference>()

    fun addSection(title: String, resource: Resource): TOCReference =
        TOCReference(title, add(resource)).also { tableOfContents += it }

    fun addSection(parent: TOCReference, title: String, resource: Resource): TOCReference =
        TOCReference(title, add(resource)).also { parent.children += it }

    private fun add(resource: Resource): Resource {
        if (resources.none { it.href == resource.href }) resources += resource
        spine += resource
        return resource
    }
}
