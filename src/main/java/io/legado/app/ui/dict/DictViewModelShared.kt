/*
 * Looks a word up with the enabled dictionary rules: the rule's URL (with {{key}} as the word) is
 * fetched through the source engine, and its show rule, when set, picks the shown part (HTML).
 */
package io.legado.app.ui.dict

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.DictRule
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.model.analyzeRule.AnalyzeRule
import io.legado.app.model.analyzeRule.AnalyzeUrlCore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DictViewModelShared(private val scope: CoroutineScope) {
    private var job: Job? = null

    fun initData(onRules: (List<DictRule>) -> Unit) {
        scope.launch { onRules(withContext(ioDispatcher) { AppDbProviders.get().dictRuleDao.allEnabled() }) }
    }

    /** Runs [rule] on [word]; a newer lookup cancels the one before. Failures show as their message. */
    fun dict(rule: DictRule, word: String, onResult: (String) -> Unit) {
        job?.cancel()
        job = scope.launch {
            val text = try {
                withContext(ioDispatcher) { lookUp(rule, word) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                e.localizedMessage ?: e.toString()
            }
            onResult(text)
        }
    }
}

suspend fun lookUp(rule: DictRule, word: String): String {
    val res = AnalyzeUrlCore(rule.urlRule, key = word).getStrResponseAwait()
    if (rule.showRule.isBlank()) return res.body
    return AnalyzeRule().setContent(res.body, res.url).getString(rule.showRule)
}
