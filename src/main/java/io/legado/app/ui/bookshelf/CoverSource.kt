package io.legado.app.ui.bookshelf

/**
 * 描述一本书封面时所需的全部字段。
 */
data class CoverSource(
    val coverUrl: String?,
    val origin: String?,
    /** 封面缓存键。 */
    val cacheKey: String?,
    /** 生成默认封面所用的种子。 */
    val defaultCoverSeed: String?,
    /** 是否让多个槽位共享同一份解码结果。 */
    val shareDecodedCover: Boolean,
    val persistentCover: Boolean,
    /** 是否在封面上挂共享元素转场。 */
    val sharedTransition: Boolean,
    /** 封面的描述文字。 */
    val contentDescription: String?,
    val title: String?,
    val author: String?,
)
