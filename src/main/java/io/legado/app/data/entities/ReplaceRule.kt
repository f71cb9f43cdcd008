package io.legado.app.data.entities

import androidx.room3.Entity
import androidx.room3.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * Replaces [pattern] by [replacement] in titles and/or contents. [scope] and [excludeScope] hold
 * book names or source URLs separated by ","; an empty scope applies everywhere.
 */
@Serializable
@Entity(tableName = "replace_rules")
data class ReplaceRule(
    @PrimaryKey var id: Long = System.currentTimeMillis(),
    var name: String = "",
    var group: String? = null,
    var pattern: String = "",
    var replacement: String = "",
    var scope: String? = null,
    var scopeTitle: Boolean = false,
    var scopeContent: Boolean = true,
    var excludeScope: String? = null,
    var isEnabled: Boolean = true,
    var isRegex: Boolean = true,
    var timeoutMillisecond: Long = 3000L,
    var order: Int = 0,
)

/** A regex that finds chapter titles in a TXT file. */
@Serializable
@Entity(tableName = "txt_toc_rules")
data class TxtTocRule(
    @PrimaryKey var id: Long = System.currentTimeMillis(),
    var name: String = "",
    var rule: String = "",
    var example: String? = null,
    var serialNumber: Int = -1,
    var enable: Boolean = true,
)

/** A dictionary for looking up selected words: [urlRule] builds the page URL, [showRule] extracts the text. */
@Serializable
@Entity(tableName = "dict_rules")
data class DictRule(
    @PrimaryKey var name: String = "",
    var urlRule: String = "",
    var showRule: String = "",
    var enabled: Boolean = true,
    var sortNumber: Int = 0,
)

/** Hides search and explore results whose name or author matches [pattern]; a null [scope] applies to all sources. */
@Serializable
@Entity(tableName = "source_filter_rules")
data class SourceFilterRule(
    @PrimaryKey var id: String = java.util.UUID.randomUUID().toString(),
    var name: String = "",
    var pattern: String = "",
    var isRegex: Boolean = false,
    var scope: String? = null,
    var enabled: Boolean = true,
    var order: Int = 0,
)

/** A key of the editors' keyboard toolbar that inserts [value]. */
@Serializable
@Entity(tableName = "keyboard_assists", primaryKeys = ["type", "key"])
data class KeyboardAssist(
    var type: Int = 0,
    var key: String = "",
    var value: String = "",
    var serialNo: Int = 0,
)
