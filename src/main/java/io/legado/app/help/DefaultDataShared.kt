/*
 * The built-in rules (composeResources files/defaultData): TXT table-of-contents rules and
 * dictionary rules, put into the database at the first start and back on request.
 */
package io.legado.app.help

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.DictRule
import io.legado.app.data.entities.TxtTocRule
import io.legado.app.help.config.PreferenceProviders
import io.legado.app.utils.KS_JSON
import kotlinx.serialization.builtins.ListSerializer
import legado.ui.generated.resources.Res

object DefaultDataShared {
    suspend fun txtTocRules(): List<TxtTocRule> =
        KS_JSON.decodeFromString(ListSerializer(TxtTocRule.serializer()), Res.readBytes("files/defaultData/txtTocRule.json").decodeToString())

    suspend fun dictRules(): List<DictRule> =
        KS_JSON.decodeFromString(ListSerializer(DictRule.serializer()), Res.readBytes("files/defaultData/dictRules.json").decodeToString())

    /** Writes the built-in TXT TOC rules over those with the same ids. */
    suspend fun importDefaultTocRules() = AppDbProviders.get().txtTocRuleDao.insert(*txtTocRules().toTypedArray())

    suspend fun importDefaultDictRules() = AppDbProviders.get().dictRuleDao.insert(*dictRules().toTypedArray())

    /** At the first start of a new data folder, so local TXT books split by chapter headings. */
    suspend fun importOnFirstStart() {
        val prefs = PreferenceProviders.get()
        if (prefs.getBoolean("defaultRulesImported")) return
        importDefaultTocRules()
        importDefaultDictRules()
        prefs.putBoolean("defaultRulesImported", true)
    }
}
