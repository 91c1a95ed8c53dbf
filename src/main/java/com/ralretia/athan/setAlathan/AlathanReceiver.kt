package com.ralretia.athan.setAlathan

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

// Alathan receiver
class AlathanReceiver: BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        val serviceIntent = Intent(context, AlathanNotificationService::class.java)
        serviceIntent.putExtra("index",intent?.getStringExtra("index"))
        serviceIntent.putExtra("prayerName",intent?.getStringExtra("prayerName"))

        // Open App and Cancel notification actions
        when (intent?.getStringExtra("action")) {
            "OPEN_APP" -> {
                // Open the app when the user taps on the notification
                val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
                if (launchIntent != null) {
                    // Nothing opens if the package has no launch activity.
                    context.startActivity(launchIntent)
                }
            }
            "CANCEL_NOTIFICATION" -> {
                // Cancel the alarm and stop the athan notification service
                if (AlathanAlarmsSetter.athanAlarmIsActive(context, intent?.getStringExtra("index")?.toInt())) {
                    // Only cancels when the alarm for this index is still registered; stopService
                    // matches by component, so the extras on serviceIntent do not matter.
                    AlathanAlarmsSetter.cancelAthanAlarm(context, intent?.getStringExtra("index")?.toInt(), intent?.getStringExtra("prayerName"))
                }
                context.stopService(serviceIntent)
            }
            else -> {
                // Run the default behavior (start the service)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // An alarm intent has no action extra, so it lands here. From API 26 a
                    // background start needs startForegroundService; the service then calls
                    // startForeground.
                    context.startForegroundService(serviceIntent)
                } else {
                    context.startService(serviceIntent)
                }
            }
        }

    }


}
