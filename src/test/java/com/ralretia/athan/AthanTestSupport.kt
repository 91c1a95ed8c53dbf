package com.ralretia.athan

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ralretia.athan.setAlathan.AlathanReceiver
import com.ralretia.athan.setAlathan.prapareAppBeforeFireAalathen.PrepareAlathanAlarmsSetterReceiver
import org.jetbrains.anko.doAsync
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit

/** What the tests share: the app's context, its app_flutter files, and the alarms it has set. */
object AthanTestSupport {
    val context: Context get() = RuntimeEnvironment.getApplication()
    val appFlutter: File get() = context.getDir("flutter", Context.MODE_PRIVATE)
    val prayerTimesFile: File get() = File(appFlutter, "prayerTimesInOneMonth.json")

    /** The host's part: a device decodes the raw sounds, Robolectric's MediaPlayer needs their media info. */
    fun decodeRawSounds() {
        for (sound in 1..2) {
            val uri = Uri.parse("android.resource://${context.packageName}/raw/moathen_sound_$sound")
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), ShadowMediaPlayer.MediaInfo(1000, 0))
        }
    }

    fun writeSettings(json: String) = File(appFlutter, "settings.json").writeText(json)

    /** Waits for what the app has handed to its background thread. */
    fun awaitBackground() = Unit.doAsync { }.get(30, TimeUnit.SECONDS)

    fun savedPrayerTimes(): Map<String, Map<String, List<String>>> =
        Gson().fromJson(prayerTimesFile.readText(), object : TypeToken<Map<String, Map<String, List<String>>>>() {}.type)

    /** Alarm id to prayer name of today's prayers but Sunrise that are still ahead, from the saved file and the clock. */
    fun prayersAhead(): Map<Int, String> {
        val now = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))
        return savedPrayerTimes().getValue(LocalDate.now().toString()).filterKeys { it != "Sunrise" }.entries
            .mapIndexed { i, (name, times) -> Triple(i + 5, name, times[0].substring(11, 16)) }
            .filter { it.third > now }.associate { it.first to it.second }
    }

    private fun alarmsTo(receiver: Class<*>): List<ScheduledAlarm> =
        shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .filter { shadowOf(it.operation).savedIntent.component?.className == receiver.name }

    fun intentOf(alarm: ScheduledAlarm): Intent = shadowOf(alarm.operation).savedIntent

    fun athanAlarms() = alarmsTo(AlathanReceiver::class.java)

    fun prepareAlarms() = alarmsTo(PrepareAlathanAlarmsSetterReceiver::class.java)

    /** Alarm id to prayer name of each athan alarm set, after checking that each has its prepare alarm 16 minutes before it. */
    fun athanAlarmsWithTheirPrepareAlarms(): Map<Int, String> {
        val athan = athanAlarms()
        check(athan.all { shadowOf(it.operation).requestCode == intentOf(it).getStringExtra("index")!!.toInt() })
        val expectedPrepare = athan.associate { shadowOf(it.operation).requestCode * 11 to it.triggerAtMs - 16 * 60000 }
        val prepare = prepareAlarms().associate { shadowOf(it.operation).requestCode to it.triggerAtMs }
        check(prepare == expectedPrepare) { "prepare alarms $prepare, expected $expectedPrepare" }
        return athan.associate { intentOf(it).getStringExtra("index")!!.toInt() to intentOf(it).getStringExtra("prayerName")!! }
    }
}
