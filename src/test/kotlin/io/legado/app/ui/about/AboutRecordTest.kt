/*
 * Checks the about screen and the reading records inside a throwaway TestHome. It covers an update
 * check against a stub release server and recording, reading and clearing a crash log. It also
 * covers per-book and per-day reading time with sorting, deletion and the record toggle.
 */
package io.legado.app.ui.about

import io.legado.app.data.entities.ReadRecord
import io.legado.app.help.IntentData
import io.legado.app.help.config.PreferenceProviders
import io.legado.app.help.update.UpdateCheckInfo
import io.legado.app.ui.config.TestHome
import io.legado.app.ui.root.AppOverlay
import io.legado.app.ui.root.CrashLogProvider
import io.legado.stubs.release.ReleaseServer
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.time.LocalDate
import java.time.ZoneId
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class AboutRecordTest {
    @Test
    fun updateCheckAndCrashLogs() = TestHome().use {
        val server = ReleaseServer("9.9.0")
        try {
            // The update URL points at the stub's /latest, which reports version 9.9.0.
            PreferenceProviders.get().putString("updateUrl", server.start(0) + "/latest")
            val shown = ArrayList<AppOverlay.Dialog>()
            // Dialogs are collected into a list instead of being shown.
            val model = AboutScreenModel { shown += it }
            model.checkUpdate()
            // Polls every 20 ms, for at most 10 s, until the update dialog arrives.
            runBlocking { withTimeout(10_000) { while (shown.isEmpty()) delay(20) } }
            // The dialog payload is a key into IntentData, which holds the update info.
            val info = IntentData.get(shown.single().payload) as UpdateCheckInfo
            assertEquals("update", shown.single().kind)
            assertEquals("9.9.0" to "legado-desktop-9.9.0.zip", info.versionName to info.fileName)
            assertTrue(info.releaseNote.isNotBlank() && info.downloadUrl.endsWith(info.fileName))

            CrashLogProvider.record(Thread.currentThread(), IllegalStateException("boom"))
            model.showCrashLogs()
            // single() expects exactly the one crash recorded above.
            val log = model.state.value.crashLogs!!.single()
            assertTrue(model.readCrashLog(log)!!.contains("boom"))
            model.clearCrashLogs()
            assertEquals(emptyList(), model.state.value.crashLogs)
        } finally {
            server.stop()
        }
    }

    @Test
    fun readingTimePerBookAndDay() = TestHome().use { home ->
        runBlocking {
            val today = LocalDate.now()
            fun at(day: LocalDate, hour: Int) = day.atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            val yesterday = today.minusDays(1)
            // Book A has 60 s today and 120 s yesterday, 180_000 ms in all; book B has 30 s today.
            home.db.readRecordDao.insert(
                ReadRecord(bookName = "A", startTime = at(today, 10), endTime = at(today, 10) + 60_000),
                ReadRecord(bookName = "A", startTime = at(yesterday, 9), endTime = at(yesterday, 9) + 120_000),
                ReadRecord(bookName = "B", startTime = at(today, 11), endTime = at(today, 11) + 30_000),
            )
            val model = ReadRecordScreenModel()
            suspend fun settle(check: (ReadRecordUiState) -> Boolean) = withTimeout(10_000) { while (!check(model.state.value)) delay(20) }
            // Waits until the model has loaded both books.
            settle { it.books.size == 2 }
            model.dispatch(ReadRecordUiEvent.ChangeSortMode(1))
            assertEquals(listOf("A" to 180_000L, "B" to 30_000L), model.state.value.books.map { it.name to it.time })
            model.dispatch(ReadRecordUiEvent.ChangeSortMode(2))
            model.dispatch(ReadRecordUiEvent.SelectHeatmapDay(dayKey(today)))
            // With today selected, only today's time counts, so A drops to 60_000.
            assertEquals(listOf("A" to 60_000L, "B" to 30_000L), model.state.value.books.map { it.name to it.time })
            // The check is skipped when yesterday falls in the previous month, as on the first of
            // a month.
            if (yesterday.month == today.month) assertEquals(120_000L, model.state.value.heatmap[dayKey(yesterday)])
            model.dispatch(ReadRecordUiEvent.DeleteDay(dayKey(today)))
            model.dispatch(ReadRecordUiEvent.SelectHeatmapDay(dayKey(today)))
            // Deleting today leaves only yesterday's 120_000 ms of A.
            settle { it.totalTime == 120_000L }
            model.dispatch(ReadRecordUiEvent.DeleteByName("A"))
            // B had only today's record, so deleting A empties the list.
            settle { it.books.isEmpty() }
            model.dispatch(ReadRecordUiEvent.ToggleEnableRecord)
            // The toggle turns enableReadRecord off from its default of on.
            assertEquals(false, PreferenceProviders.get().getBoolean("enableReadRecord", true))
        }
    }
}
