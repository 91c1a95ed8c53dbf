/*
 * Shows a low-priority foreground notification when the prepare alarm fires, so the app is already
 * running before the athan. onStartCommand loads the translation language and builds a broadcast
 * PendingIntent aimed at AlathanReceiver. It then creates the notification channel and promotes
 * the service to the foreground. When the task is removed, it restarts AthanService if that
 * service is not already running.
 */
package com.ralretia.athan.setAlathan.prapareAppBeforeFireAalathen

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
import com.ralretia.athan.setAlathan.AlathanReceiver
import com.ralretia.athan.settings.SettingsGetterFromSavedFile
import com.ralretia.athan.settings.UseableFunctions
import com.ralretia.athan.translations.Translations
import java.util.Objects

class PrapareAlathanNotificationService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The translation language comes from saved settings and falls back to "arabic" when the
     * settings or the field are missing.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Init translation
        Translations.selectedLanguage(
            SettingsGetterFromSavedFile.getSettingsData(this)?.translationLanguage ?: "arabic"
        )

        super.onStartCommand(intent, flags, startId)

        val alathanIntent = Intent(this, AlathanReceiver::class.java).apply {
            putExtra("action", "OPEN_APP")
        }

        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, so the "OPEN_APP" action is always the current one.
        val contentIntent = PendingIntent.getBroadcast(
            this,
            19,
            alathanIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        try {
            // The channel must exist before the notification is posted on Android O and later, and
            // its ID has to be the same string that is passed to the builder below.
            createChannel(this, "44")

            val notificationBuilder = NotificationCompat.Builder(this, "44")
                .setSmallIcon(R.mipmap.launcher_icon)
                .setCategory(Notification.CATEGORY_STATUS)
                .setSound(null)
                .setVibrate(null)
                .setAutoCancel(true)
                .setLights(Color.BLUE, 5 * 1000, 5 * 1000)
                .setColor(Color.BLUE)
                .setFullScreenIntent(contentIntent, true) // Add full-screen intent
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(false)

            // On Android O and later PrepareAlathanAlarmsSetterReceiver starts this service with
            // startForegroundService, so startForeground must be reached soon after the start; any
            // exception on the way is only printed.
            startForeground(110, notificationBuilder.build())
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // START_NOT_STICKY keeps the system from recreating the service after it is killed.
        return START_NOT_STICKY
    }

    private fun createChannel(context: Context, channelId: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                "flutter/settings",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                setSound(null, null)
                setShowBadge(false)
            }
            val notificationManager = context.getSystemService(NotificationManager::class.java)
            // Deleting and recreating the channel makes the silent, low-importance settings take
            // effect, because the app cannot change an existing channel's sound or importance.
            notificationManager?.deleteNotificationChannel(channel.id)
            Objects.requireNonNull(notificationManager)
            notificationManager?.createNotificationChannel(channel)
        }
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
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
}
