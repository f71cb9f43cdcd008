/*
 * Writes one value through the preference store and one through app config, then installs the
 * providers again under the same temporary home. Both values must come back, which shows that both
 * were persisted.
 */
package io.legado.app.help.config

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class PreferenceTest {
    @Test
    fun settingSurvivesReload() {
        System.setProperty("legado.home", Files.createTempDirectory("legado-home").toString())
        installBaseProviders()
        PreferenceProviders.get().putInt("bookshelfCoverHeight", 150)
        AppConfigProviders.get().webDavDir = "books"
        installBaseProviders()
        assertEquals(150, AppConfigProviders.get().getBookshelfCoverHeight())
        assertEquals("books", AppConfigProviders.get().webDavDir)
    }
}
