package io.legado.app.data.entities

import kotlinx.serialization.Serializable

/** Reading progress of a book, as synced between devices. */
@Serializable
data class BookProgress(
    val name: String,
    val author: String,
    val durChapterIndex: Int,
    val durChapterPos: Int,
    val durChapterTime: Long,
    val durChapterTitle: String?,
) {
    constructor(book: Book) : this(
        book.name, book.author, book.durChapterIndex, book.durChapterPos, book.durChapterTime, book.durChapterTitle
    )
}

/** A home-tab section: one explore URL of a source, drawn in [style] 0 cover row, 1 rank list, 2 grid, 3 four rows. */
@Serializable
data class HomeSection(
    val id: String = java.util.UUID.randomUUID().toString(),
    val title: String = "",
    val sourceUrl: String = "",
    val sourceName: String = "",
    val exploreUrl: String = "",
    val style: Int = 0,
)

/** An explore category pinned to the top of the discovery tab. */
@Serializable
data class PinnedExplore(
    val sourceUrl: String,
    val sourceName: String,
    val categoryName: String,
    val categoryUrl: String,
)

/** A paragraph review or reply read by a source's review rule. */
@Serializable
data class Review(
    val id: String = "",
    val userName: String = "",
    val avatar: String? = null,
    val content: String = "",
    val images: List<String> = emptyList(),
    val postTime: String? = null,
    val voteUpCount: Int = 0,
    var replyCount: Int = 0,
)

/** One playable quality of a video chapter. */
data class VideoResolution(val name: String, val url: String)

/** A request from source rules for UI, posted on FlowBus "sourceUiRequest". */
sealed interface SourceUiRequest {
    val source: BaseSource

    data class Login(override val source: BaseSource) : SourceUiRequest
    data class VerificationCode(override val source: BaseSource, val url: String) : SourceUiRequest
    data class SourceVariable(override val source: BaseSource) : SourceUiRequest
}
