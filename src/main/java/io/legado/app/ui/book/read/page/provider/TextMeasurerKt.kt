/*
 * Maps the listed character code ranges onto one dense space of slot indexes, so per-character
 * values can live in a flat array. Ranges are stored as inclusive start and end pairs. Each
 * range's base is the running sum of the lengths of the ranges before it.
 */
@file:JvmName("TextMeasurerKt")

package io.legado.app.ui.book.read.page.provider

/** 可缓存字符的闭区间, 按 (起, 止) 成对排列 */
private val CACHEABLE_RANGES = intArrayOf(
    0x4E00, 0x9FFF,
    0x3000, 0x3029,
    0x3030, 0x3098,
    0x309B, 0x33FF,
    0x3400, 0x4DBF,
    0xF900, 0xFAFF,
    0xFF01, 0xFF9D,
    0xFFA0, 0xFFEF,
    0x2010, 0x2027,
    0x2030, 0x205E,
)

/** 每个区间在连续槽位中的起始下标 */
private val CACHEABLE_BASES: IntArray = IntArray(CACHEABLE_RANGES.size / 2).also {
    var base = 0
    for (i in it.indices) {
        it[i] = base
        // Each range adds end minus start plus one slots. The first range spans 0x9FFF - 0x4E00 +
        // 1 = 20992 codes, so the second range's base is 20992.
        base += (CACHEABLE_RANGES[i * 2 + 1] - CACHEABLE_RANGES[i * 2]) + 1
    }
}

/**
 * Total slot count is the last base plus the last range's length, so valid slots run from 0 to
 * CACHEABLE_SIZE - 1.
 */
internal val CACHEABLE_SIZE: Int = CACHEABLE_BASES[CACHEABLE_BASES.size - 1] +
    (CACHEABLE_RANGES[CACHEABLE_RANGES.size - 1] -
        CACHEABLE_RANGES[CACHEABLE_RANGES.size - 2]) + 1

/** 返回字符对应的缓存槽位, 不在可缓存区间内返回 -1 */
internal fun slotOf(code: Int): Int {
    // Scans ranges in listed order, and since none overlap the match is unique. For example,
    // 0x3005 falls in the second range and gets slot 20992 + 5 = 20997.
    for (i in CACHEABLE_BASES.indices) {
        val lo = CACHEABLE_RANGES[i * 2]
        if (code in lo..CACHEABLE_RANGES[i * 2 + 1]) return CACHEABLE_BASES[i] + (code - lo)
    }
    return -1
}
