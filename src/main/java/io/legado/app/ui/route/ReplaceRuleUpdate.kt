/*
 * Suspending action that asks the content processor to reload its replace rules, finishing when
 * that call returns.
 */
package io.legado.app.ui.route

import io.legado.app.help.book.ContentProcessorAccessor

internal class ReplaceRuleUpdate(
    private val processor: ContentProcessorAccessor,
) {
    suspend operator fun invoke() {
        processor.upReplaceRules()
    }
}
