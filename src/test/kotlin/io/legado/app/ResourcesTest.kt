/*
 * Checks that generated string resources read back: the "ok" key gives "OK", and the book_type
 * array has several items, none of them blank.
 */
package io.legado.app

import kotlinx.coroutines.runBlocking
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.allStringResources
import legado.ui.generated.resources.book_type
import org.jetbrains.compose.resources.getString
import org.jetbrains.compose.resources.getStringArray
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ResourcesTest {
    @Test
    fun stringsAndArraysReadBackThroughRes() = runBlocking {
        // getValue throws when the key is missing, so a dropped string fails here rather than at
        // the assertion.
        val ok = Res.allStringResources.getValue("ok")
        assertEquals("OK", getString(ok))
        val types = getStringArray(Res.array.book_type)
        assertTrue(types.size > 1, "book_type has its items: $types")
        assertTrue(types.all { it.isNotBlank() })
    }
}
