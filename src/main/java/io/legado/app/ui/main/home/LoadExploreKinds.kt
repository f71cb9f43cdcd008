/*
 * Gets a source's explore kinds, turning any failure into an empty list instead of throwing.
 */
package io.legado.app.ui.main.home

import io.legado.app.data.entities.BookSource
import io.legado.app.data.entities.rule.ExploreKind
import io.legado.app.help.source.exploreKinds

suspend fun loadExploreKinds(source: BookSource): List<ExploreKind> =
    runCatching { source.exploreKinds() }.getOrDefault(emptyList())
