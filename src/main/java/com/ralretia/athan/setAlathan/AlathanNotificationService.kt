/*
 * Raises the prayer-time alert when started with "index" and "prayerName" extras. It first cancels
 * any pending preparation notification for that index and stops the preparation service. It then
 * builds a notification whose mute and open actions broadcast back to AlathanReceiver. Depending
 * on the per-prayer settings, it plays the athan sound and, below API 26, vibrates. The service
 * runs in the foreground for five minutes. onDestroy, reached when the mute action stops the
 * service, ends any sound and vibration started here.
 */
package com.ralretia.athan.setAlathan

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.IBinder
import android.widget.Toast
import androidx.core.app.NotificationCompat
import com.ralretia.athan.R
import com.ralretia.athan.prayerTimesData.AthanService
import com.ralretia.athan.setAlathan.prapareAppBeforeFireAalathen.PrapareAlathanNotificationService
import com.ralretia.athan.setAlathan.prapareAppBeforeFireAalathen.PrepareAlathanAlarmsSetterReceiver
import com.ralretia.athan.setAlathan.utils.AlathanPlayer
import com.ralretia.athan.setAlathan.utils.Vibration
import com.ralretia.athan.settings.SettingsGetterFromSavedFile
import com.ralretia.athan.settings.UseableFunctions
import com.ralretia.athan.translations.TranslateNotifications
import com.ralretia.athan.translations.Translations
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class AlathanNotificationService: Service() {
    // class init
    var alathanPlayer: AlathanPlayer? = null
    /**
     * Both fields stay null unless their feature was started, so the null-checked calls in
     * onDestroy skip whatever never ran.
     */
    var vibration: Vibration? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {


        // stop prepared notification
        if (PrepareAlathanAlarmsSetterReceiver.prepareAlathanNotificationIsActive(
                this,
                intent?.getStringExtra("index").toString().toInt()
            )
        ) {
            PrepareAlathanAlarmsSetterReceiver.cancelPrepareAlathanNotification(
                this,
                intent?.getStringExtra("index").toString().toInt()
            )
        }
        // The preparation service is stopped whether or not a preparation notification was found
        // for this index.
        stopService(Intent(this, PrapareAlathanNotificationService::class.java))

        super.onStartCommand(intent, flags, startId)

        // cancel athan intent
        val cancelIntent = Intent(this, AlathanReceiver::class.java)
        // AlathanReceiver matches this "action" value to cancel the alarm for the index and then
        // stop this service.
        cancelIntent.putExtra("action", "CANCEL_NOTIFICATION")
        cancelIntent.putExtra("index", intent?.getStringExtra("index"))
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 18, so the mute
        // action always carries this alert's index.
        val cancelPendingIntent = PendingIntent.getBroadcast(
            this,
            18,
            cancelIntent,
            PendingIntent.FLAG_CANCEL_CURRENT
        )

        // open app intent
        val openAppIntent = Intent(this, AlathanReceiver::class.java)
        openAppIntent.putExtra("action", "OPEN_APP")
        // Both PendingIntents target the same receiver, and Android ignores extras when matching
        // them. The distinct request code 19 keeps this one from overwriting the mute intent's
        // "action" extra.
        val openAppPendingIntent = PendingIntent.getBroadcast(
            this,
            19,
            openAppIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )


        try {

            // get Settings from saved file
            val settings = SettingsGetterFromSavedFile.getSettingsData(this)

            // get Translation
            val translation = Translations.selectedLanguage(settings?.translationLanguage ?: "arabic")

            // The first value is the delay before vibrating; the rest alternate on and off
            // durations in milliseconds, 6000 ms in total.
            val longPattern = longArrayOf(0, 500, 300, 500, 700, 500, 600, 800, 400, 300, 500, 100, 500, 300)

            // should athan play
            val shouldAthanPlay = (settings?.athanSound?.get(intent?.getStringExtra("prayerName")) == false).not()

            // should athan have vibration
            val shouldThisAthanVibrate = (settings?.athanVibration?.get(intent?.getStringExtra("prayerName")) == false).not()

            // The channel is rebuilt on every alert so that it reflects this prayer's vibration
            // choice.
            createChannel(this, "55", longPattern, shouldThisAthanVibrate)
            // Building the Notification
            val builder = NotificationCompat.Builder(this, "55")
                .setContentTitle("Prayer Time")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentText(
                    translation[Translations.mapOfPrayerKeys[intent?.getStringExtra("prayerName")]]
                )
                .setSmallIcon(R.mipmap.launcher_icon)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setVibrate(longPattern)
                .setSound(null)
                .setAutoCancel(true)
                .setLights(Color.BLUE, 5000, 5000)
                .setColor(Color.BLUE)
                .setFullScreenIntent(openAppPendingIntent, true)
                .setOngoing(true)
                .setStyle(NotificationCompat.BigTextStyle().bigText(""))

            // The action order follows reading direction, so the two buttons appear in a natural
            // order for the selected language.
            if  (translation[TranslateNotifications.textDirection] == "rtl"){
                // in case the language is right-to-left.
                builder.addAction(0, translation[TranslateNotifications.openTheApp], openAppPendingIntent)
                    .addAction(0, translation[TranslateNotifications.muteAthan], cancelPendingIntent)
            }else {
                // in case the language is left-to-right.
                builder.addAction(0, translation[TranslateNotifications.muteAthan], cancelPendingIntent)
                    .addAction(0, translation[TranslateNotifications.openTheApp], openAppPendingIntent)
            }

            if (shouldAthanPlay) {
                // play alathan sound
                alathanPlayer = AlathanPlayer(applicationContext)
                // The player is kept in a field so onDestroy can stop it.
                alathanPlayer?.playAthan()
            }

            // vibrate device
            // Vibration depreciated in API 26 replaced with notification channel
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && shouldThisAthanVibrate) {
                vibration = Vibration(this)
                vibration?.runVibration()
            }

            // Start a foreground service
            startForeground(120, builder.build())

            // Start a spare thread to leave the foreground state later
            val scheduler = Executors.newSingleThreadScheduledExecutor()
            val task = Runnable {
                // leave the foreground state and remove the notification
                stopForeground(true)

            }

            // run the task after 5 minutes
            scheduler.schedule(task, 5, TimeUnit.MINUTES)
            // the scheduled task still runs, then the thread ends
            scheduler.shutdown()
        } catch (e: Exception) {
            // Any failure while building the alert is only logged. The service stays started
            // without a foreground notification.
            e.printStackTrace()
        }
        // If the system kills the service, it is not recreated with this intent.
        return START_NOT_STICKY
    }

    /**
     * Below API 26 this does nothing, and the builder's vibrate and light settings apply instead.
     */
    private fun createChannel(context: Context, channelId: String, longPattern: LongArray, shouldThisAthanVibrate: Boolean) {
        // Notification channels exist from API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create a channel and Send the notification
            val channel =
                NotificationChannel(channelId, "flutter/settings", NotificationManager.IMPORTANCE_HIGH)
            // The channel is silent because AlathanPlayer supplies the athan audio.
            channel.setSound(null, null)
            channel.description = "Alathan Notification"
            // Lock-screen visibility, light colour, bubbles and badge are set only when vibration
            // is on; otherwise the channel keeps its defaults.
            if(shouldThisAthanVibrate){
                channel.vibrationPattern = longPattern
                channel.enableVibration(true)
                channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                channel.lightColor = Color.BLUE
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) channel.setAllowBubbles(true)
                channel.setShowBadge(true)
            }
            val notificationManager =
                context.getSystemService(NotificationManager::class.java)
            // Existing channel settings such as vibration cannot be changed once created. Deleting
            // the channel first lets the new vibration choice take effect.
            notificationManager?.deleteNotificationChannel(channel.id)
            notificationManager!!.createNotificationChannel(channel)
        }
    }

    /**
     * Called when the user removes the app's task. AthanService is started again only if it is not
     * already running.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {

        // restart athan service in case app got deleted from memory
        if (!UseableFunctions.isServiceRunningNow(
                AthanService::class.java,
                this
            )
        ) {
            startService(Intent(this, AthanService::class.java))
            Toast.makeText(this, "Restart AthanService", Toast.LENGTH_SHORT).show()
        }
        super.onTaskRemoved(rootIntent)
    }

    // on end
    override fun onDestroy() {
        // cancel athan sound
        alathanPlayer?.stopAthan()

        // cancel athan vibration
        vibration?.cancelVibration()

        super.onDestroy()
    }

    /**
     * The service is only started, never bound, so binding returns no interface.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

}
