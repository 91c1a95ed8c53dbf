package com.ralretia.athan.setAlathan

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.telephony.TelephonyManager
import com.ralretia.athan.AthanTestSupport.athanAlarms
import com.ralretia.athan.AthanTestSupport.context
import com.ralretia.athan.AthanTestSupport.decodeRawSounds
import com.ralretia.athan.AthanTestSupport.prepareAlarms
import com.ralretia.athan.AthanTestSupport.writeSettings
import com.ralretia.athan.MainActivity
import com.ralretia.athan.prayerTimesData.AthanService
import com.ralretia.athan.setAlathan.prapareAppBeforeFireAalathen.PrapareAlathanNotificationService
import com.ralretia.athan.setAlathan.prapareAppBeforeFireAalathen.PrepareAlathanAlarmsSetterReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class NotificationServicesTest {
    private val application get() = shadowOf(RuntimeEnvironment.getApplication())
    private val notificationManager get() = context.getSystemService(NotificationManager::class.java)!!
    private val players = mutableListOf<MediaPlayer>()
    private val alarmManager get() = shadowOf(context.getSystemService(AlarmManager::class.java))

    @Before
    fun decodeTheRawSounds() {
        decodeRawSounds()
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
    }

    /** Sets the athan alarm of Asr, fires it, and runs the service its receiver starts. */
    private fun athanOfAsr(): ServiceController<AlathanNotificationService> {
        AlathanAlarmsSetter.setPrayerAlarm(context, "23:59", 7, "Asr")
        alarmManager.fireAlarm(athanAlarms().single())
        shadowOf(context.mainLooper).idle()
        val started = application.nextStartedService
        assertEquals(AlathanNotificationService::class.java.name, started.component?.className)
        return Robolectric.buildService(AlathanNotificationService::class.java, started).create().startCommand(0, 1)
    }

    private val Service.notification: Notification get() = shadowOf(this).lastForegroundNotification

    private val Notification.buttons get() = actions.map { it.title.toString() }

    private fun isPlaying(player: MediaPlayer) = shadowOf(player).state == ShadowMediaPlayer.State.STARTED

    @Test
    fun thePrepareAlarmShowsTheSilentPrepareNotification() {
        PrepareAlathanAlarmsSetterReceiver.setPrepareAlathanNotification(context, 5, System.currentTimeMillis() + 60000)
        alarmManager.fireAlarm(prepareAlarms().single())
        shadowOf(context.mainLooper).idle()
        val started = application.nextStartedService
        assertEquals(PrapareAlathanNotificationService::class.java.name, started.component?.className)

        val service = Robolectric.buildService(PrapareAlathanNotificationService::class.java, started).create().startCommand(0, 1).get()

        assertEquals(110, shadowOf(service).lastForegroundNotificationId)
        assertEquals("44", service.notification.channelId)
        assertNull(notificationManager.getNotificationChannel("44").sound)
        assertEquals("OPEN_APP", shadowOf(service.notification.fullScreenIntent).savedIntent.getStringExtra("action"))
    }

    @Test
    fun theAthanAlarmShowsThePrayerAndPlaysTheChosenSound() {
        writeSettings("""{"translationLanguage":"english","moathenSound":{"1":false,"2":true},"athanSoundNotificationVolume":0.5}""")

        val service = athanOfAsr().get()

        assertTrue(prepareAlarms().isEmpty())
        assertEquals(PrapareAlathanNotificationService::class.java.name, application.nextStoppedService.component?.className)
        assertEquals(120, shadowOf(service).lastForegroundNotificationId)
        assertEquals("Prayer Time", service.notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Asr", service.notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(listOf("Ending", "Open"), service.notification.buttons)
        assertTrue(notificationManager.getNotificationChannel("55").shouldVibrate())
        assertEquals(DataSource.toDataSource(context, Uri.parse("android.resource://${context.packageName}/raw/moathen_sound_2")), shadowOf(players.single()).dataSource)
        assertTrue(isPlaying(players.single()))
        val audio = context.getSystemService(AudioManager::class.java)!!
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun theMuteButtonCancelsTheAlarmAndStopsTheAthan() {
        writeSettings("""{"translationLanguage":"english","moathenSound":{"1":true}}""")
        val athan = athanOfAsr()
        AlathanAlarmsSetter.setPrayerAlarm(context, "23:59", 7, "Asr")
        application.nextStoppedService // the prepare service, stopped when the athan began

        athan.get().notification.actions[0].actionIntent.send()
        shadowOf(context.mainLooper).idle()

        assertTrue(athanAlarms().isEmpty())
        assertEquals(AlathanNotificationService::class.java.name, application.nextStoppedService.component?.className)
        athan.destroy()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.single()).state)
    }

    @Test
    fun theOpenButtonLaunchesTheApp() {
        writeSettings("""{"translationLanguage":"english"}""")

        athanOfAsr().get().notification.actions[1].actionIntent.send()
        shadowOf(context.mainLooper).idle()

        assertEquals(MainActivity::class.java.name, application.nextStartedActivity.component?.className)
    }

    @Test
    fun removingTheTaskRestartsAthanServiceWhenItIsNotRunning() {
        Robolectric.buildService(PrapareAlathanNotificationService::class.java).create().get().onTaskRemoved(null)

        assertEquals(AthanService::class.java.name, application.nextStartedService.component?.className)
        assertEquals("Restart AthanService", ShadowToast.getTextOfLatestToast())

        val running = ActivityManager.RunningServiceInfo().apply { service = ComponentName(context, AthanService::class.java) }
        shadowOf(context.getSystemService(ActivityManager::class.java)).setServices(listOf(running))
        Robolectric.buildService(AlathanNotificationService::class.java).create().get().onTaskRemoved(null)
        assertNull(application.nextStartedService)
    }

    @Test
    fun anUnknownOrMissingLanguageGivesArabicWithOpenBeforeMute() {
        writeSettings("""{"translationLanguage":"English"}""")
        assertEquals("عصر", athanOfAsr().get().notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(listOf("فتح", "إنهاء"), athanOfAsr().get().notification.buttons)

        writeSettings("")
        assertEquals(listOf("فتح", "إنهاء"), athanOfAsr().get().notification.buttons)
    }

    @Test
    fun athanSoundAndVibrationOffForThatPrayer() {
        writeSettings("""{"moathenSound":{"1":true},"athanSound":{"Asr":false},"athanVibration":{"Asr":false}}""")

        athanOfAsr()

        assertTrue(players.isEmpty())
        assertFalse(notificationManager.getNotificationChannel("55").shouldVibrate())
    }

    @Test
    fun aRingingCallStopsTheAthan() {
        writeSettings("""{"moathenSound":{"1":true}}""")
        athanOfAsr()
        assertTrue(isPlaying(players.single()))

        shadowOf(context.getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_RINGING, "0123")
        shadowOf(context.mainLooper).idle()

        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.single()).state)
    }
}
