/*
 * Checks that popping a pushed route delivers a keyed result to the entry below it, with or
 * without a payload and from another thread.
 */
package io.legado.app.ui.root

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals

class AppNavigatorTest {
    @Test
    fun poppedResultReachesTheEntryThatPushed() = runBlocking {
        val navigator = AppNavigator()
        val main = navigator.backStack.value.single()
        navigator.push(AppRoute.ReplaceEdit(7), "replace_edit")
        // Popped on an IO thread. The result is collected only after pop returns, so resultsFor
        // must still deliver it then.
        withContext(Dispatchers.IO) { navigator.pop(RouteResultPayload.Ok) }
        val result = withTimeout(2000) { navigator.resultsFor(main.id).first() }
        assertEquals("replace_edit", result.key)
        assertEquals(RouteResultPayload.Ok, result.payload)

        navigator.push(AppRoute.About, "about")
        navigator.pop()
        assertEquals("about", withTimeout(2000) { navigator.resultsFor(main.id).first() }.key)
        assertEquals(listOf(main), navigator.backStack.value)
    }
}
