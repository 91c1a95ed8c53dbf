package com.ralretia.athan

import android.app.AlarmManager
import android.app.Notification
import android.app.Service
import android.media.MediaPlayer
import com.ralretia.athan.AthanTestSupport.appFlutter
import com.ralretia.athan.AthanTestSupport.athanAlarms
import com.ralretia.athan.AthanTestSupport.awaitBackground
import com.ralretia.athan.AthanTestSupport.context
import com.ralretia.athan.AthanTestSupport.decodeRawSounds
import com.ralretia.athan.AthanTestSupport.intentOf
import com.ralretia.athan.AthanTestSupport.prayerTimesFile
import com.ralretia.athan.AthanTestSupport.prepareAlarms
import com.ralretia.athan.AthanTestSupport.savedPrayerTimes
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import prayertimesapi.PrayerTimesServer
import java.io.File
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Date

/**
 * The start command, not a test: runs the app in its host, Robolectric, with the prayer-times
 * stand-in, and does the host's part that Robolectric leaves out: it runs each service the app
 * starts and delivers each alarm in time order. It prints what the user would see and hear.
 * Run it with `mvn -B test -Dtest=AthanLauncher [-Dsettings=path/to/settings.json]`.
 */
@RunWith(RobolectricTestRunner::class)
class AthanLauncher {
    private val application get() = shadowOf(RuntimeEnvironment.getApplication())
    private val alarmManager get() = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val running = mutableMapOf<String, ServiceController<out Service>>()
    private val players = mutableListOf<MediaPlayer>()
    private val clock = SimpleDateFormat("HH:mm")

    @Test
    fun run() {
        val server = PrayerTimesServer().apply { start() }
        System.setProperty("prayerTimes.api", server.url)
        System.getProperty("settings")?.let { File(it).copyTo(File(appFlutter, "settings.json"), true) }
        decodeRawSounds()
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }

        Robolectric.buildActivity(MainActivity::class.java).setup()
        runServices()
        awaitBackground()
        server.stop()

        println("\nPrayer times of ${LocalDate.now()} from ${prayerTimesFile.name}:")
        savedPrayerTimes()[LocalDate.now().toString()]?.forEach { (name, times) -> println("  %-8s %s - %s".format(name, times[0], times[1])) }
        println("\nAlarms set:")
        (athanAlarms() + prepareAlarms()).sortedBy { it.triggerAtMs }.forEach {
            val athan = intentOf(it).getStringExtra("prayerName")?.let { name -> "athan of $name (id ${intentOf(it).getStringExtra("index")})" }
            println("  ${clock.format(Date(it.triggerAtMs))}  ${athan ?: "prepare (request code ${shadowOf(it.operation).requestCode})"}")
        }

        println("\nEach alarm when its time comes:")
        while (true) {
            val alarm = alarmManager.peekNextScheduledAlarm() ?: break
            players.clear()
            alarmManager.fireAlarm(alarm)
            runServices()
            println("  ${clock.format(Date(alarm.triggerAtMs))}  ${shown()}")
        }
    }

    /** Starts, or hands the new start to, each service the app has asked for, and stops those it has stopped. */
    @Suppress("UNCHECKED_CAST")
    private fun runServices() {
        shadowOf(context.mainLooper).idle()
        while (true) {
            val started = application.nextStartedService
            if (started != null) {
                val name = started.component!!.className
                running.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, started).create() }
                    .withIntent(started).startCommand(0, 1)
                shadowOf(context.mainLooper).idle()
                continue
            }
            val stopped = application.nextStoppedService ?: break
            running.remove(stopped.component!!.className)?.destroy()
        }
    }

    /** The notification in the foreground of the service that last showed one, and whether the athan plays. */
    private fun shown(): String {
        val service = running.values.map { it.get() }.lastOrNull { shadowOf(it).lastForegroundNotification != null } ?: return "nothing shown"
        val notification = shadowOf(service).lastForegroundNotification
        val shows = listOfNotNull(
            notification.extras.getString(Notification.EXTRA_TITLE),
            notification.extras.getCharSequence(Notification.EXTRA_TEXT),
            notification.actions?.joinToString(" ") { "[${it.title}]" }
        ).joinToString(" ").let { if (it.isEmpty()) "" else ": $it" }
        val sound = if (players.any { it.isPlaying }) "the athan plays" else "silent"
        return "notification ${shadowOf(service).lastForegroundNotificationId} on channel ${notification.channelId}$shows, $sound"
    }
}
