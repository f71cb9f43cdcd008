/*
 * Merges orientationChange and keepLightChange so either event reapplies the current policy
 * through one collector.
 */
package io.legado.app.ui.root

import io.legado.app.ui.book.read.ReadBookEvents
import kotlinx.coroutines.flow.merge

internal suspend fun watchPolicyChanges(
    applyCurrentPolicy: () -> Result<Unit>,
) {
    merge(ReadBookEvents.orientationChange, ReadBookEvents.keepLightChange)
        .collect(PolicyCollector(applyCurrentPolicy))
}
