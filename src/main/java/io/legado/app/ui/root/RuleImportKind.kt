/*
 * Lists the three kinds of rule import that RuleImportTarget can build.
 */
package io.legado.app.ui.root

internal enum class RuleImportKind {
    DICT, TXT_TOC, SOURCE_FILTER
}
