/*
 * Groups a list of CodeSyntaxRule values into one scheme.
 */
package io.legado.app.ui.compose.component.code

data class CodeSyntaxScheme(
    val rules: List<CodeSyntaxRule>
) {
    companion object {
        /**
         * One shared instance that holds no rules.
         */
        val None = CodeSyntaxScheme(emptyList())
    }
}
