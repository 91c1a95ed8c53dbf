package com.ralretia.athan.prayerTimesData

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Build
import com.ralretia.athan.AthanTestSupport.athanAlarmsWithTheirPrepareAlarms
import com.ralretia.athan.AthanTestSupport.awaitBackground
import com.ralretia.athan.AthanTestSupport.context
import com.ralretia.athan.AthanTestSupport.prayerTimesFile
import com.ralretia.athan.AthanTestSupport.prayersAhead
import com.ralretia.athan.AthanTestSupport.savedPrayerTimes
import com.ralretia.athan.AthanTestSupport.writeSettings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import prayertimesapi.PrayerTimesServer
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.YearMonth

@RunWith(RobolectricTestRunner::class)
class PrayerTimesUpdaterTest {
    private val server = PrayerTimesServer()

    @Before
    fun startServer() {
        server.start()
        System.setProperty("prayerTimes.api", server.url)
    }

    @After
    fun stopServer() {
        System.clearProperty("prayerTimes.api")
        server.stop()
    }

    /** The forced rewrite sets the athan alarms a second after it writes the file. */
    private fun awaitAlarms(expected: Map<Int, String>) {
        Thread.sleep(2000)
        assertEquals(expected, athanAlarmsWithTheirPrepareAlarms())
    }

    @Test
    fun startingAthanServiceSavesTheMonthAndSetsTodaysAlarms() {
        writeSettings("""{"myPlace":{"coordinates":{"lat":21.4225,"lng":39.8262}},"prayerTimesMethod":{"id":4}}""")

        Robolectric.buildService(AthanService::class.java).create().startCommand(0, 1)
        awaitBackground()

        assertEquals(listOf("latitude=21.4225&longitude=39.8262&method=4"), server.requests)
        val month = YearMonth.now()
        assertEquals((1..month.lengthOfMonth()).map { month.atDay(it).toString() }, savedPrayerTimes().keys.toList())
        val today = savedPrayerTimes().getValue(LocalDate.now().toString())
        assertEquals(listOf("Fajr", "Sunrise", "Dhuhr", "Asr", "Maghrib", "Isha"), today.keys.toList())
        assertTrue(today.values.all { it.size == 2 })
        assertEquals(prayersAhead(), athanAlarmsWithTheirPrepareAlarms())
    }

    @Test
    fun aNewDaySetsThatDaysAlarmsFromTheDefaultPlaceAndMethod() {
        val results = mutableListOf<Boolean>()
        PrayerTimesUpdater.saveDataIntoAFileIfNotExistOrItIsOld(context) { results.add(it) }
        awaitBackground()
        assertEquals(listOf(true), results)
        assertEquals(listOf("latitude=53.551086&longitude=9.993682&method=0"), server.requests)
        Robolectric.buildService(AthanService::class.java).create()

        context.sendBroadcast(Intent(Intent.ACTION_DATE_CHANGED))
        shadowOf(context.mainLooper).idle()

        assertEquals(prayersAhead(), athanAlarmsWithTheirPrepareAlarms())
    }

    @Test
    fun withoutNetworkNothingIsFetched() {
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val results = mutableListOf<Boolean>()

        PrayerTimesUpdater.saveDataIntoAFileIfNotExistOrItIsOld(context) { results.add(it) }
        awaitBackground()

        assertFalse(prayerTimesFile.exists())
        assertTrue(server.requests.isEmpty())
        assertEquals(listOf(false), results)
    }

    @Test
    fun aFileThatHoldsTodayIsRewrittenOnlyWhenForced() {
        val upToDate = """{"${LocalDate.now()}":{"Fajr":["${LocalDate.now()} 00:00:00","${LocalDate.now()} 00:01:00"]}}"""
        prayerTimesFile.writeText(upToDate)

        PrayerTimesUpdater.saveDataIntoAFileIfNotExistOrItIsOld(context)
        awaitBackground()
        assertEquals(upToDate, prayerTimesFile.readText())

        PrayerTimesUpdater.saveDataIntoAFileIfNotExistOrItIsOld(context, true)
        awaitBackground()
        assertEquals(YearMonth.now().lengthOfMonth(), savedPrayerTimes().size)
        awaitAlarms(prayersAhead())
    }

    @Test
    fun aFileWithoutTodayIsFetchedAgainAndThenTheAlarmsAreSet() {
        prayerTimesFile.writeText("""{"2000-01-01":{"Fajr":["2000-01-01 05:00:00","2000-01-01 06:00:00"]}}""")

        PrayerTimesUpdater.setPrayerAlarmsForToday(context)
        awaitBackground()

        assertTrue(savedPrayerTimes().containsKey(LocalDate.now().toString()))
        awaitAlarms(prayersAhead())
    }

    @Test
    fun aMissingEmptyOrUnreadableFileIsFetchedAgainAndTheAlarmsAreSet() {
        PrayerTimesUpdater.setPrayerAlarmsForToday(context)
        awaitBackground()
        assertEquals(prayersAhead(), athanAlarmsWithTheirPrepareAlarms())

        prayerTimesFile.writeText("")
        PrayerTimesUpdater.saveDataIntoAFileIfNotExistOrItIsOld(context)
        awaitBackground()
        assertTrue(savedPrayerTimes().containsKey(LocalDate.now().toString()))

        prayerTimesFile.writeText("{")
        PrayerTimesUpdater.setPrayerAlarmsForToday(context)
        awaitBackground()
        assertTrue(savedPrayerTimes().containsKey(LocalDate.now().toString()))
        awaitAlarms(prayersAhead())
    }

    @Test
    fun beforeAndroidOIshaEndsOnTheNextDay() {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.N_MR1)
        try {
            PrayerTimesUpdater.saveDataIntoAFileIfNotExistOrItIsOld(context)
            awaitBackground()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
        }
        savedPrayerTimes().forEach { (date, prayers) ->
            assertEquals(LocalDate.parse(date).plusDays(1).toString(), prayers.getValue("Isha")[1].substring(0, 10))
        }
    }

    @Test
    fun aPrayerInTheCurrentMinuteGetsNoAlarm() {
        val today = LocalDate.now()
        val now = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))
        prayerTimesFile.writeText("""{"$today":{"Fajr":["$today $now:00","$today $now:00"],"Isha":["$today 23:59:00","$today 23:59:00"]}}""")

        PrayerTimesUpdater.setPrayerAlarmsForToday(context)

        val alarms = athanAlarmsWithTheirPrepareAlarms()
        assertFalse(alarms.containsKey(5))
        assertEquals(prayersAhead(), alarms)
    }
}
