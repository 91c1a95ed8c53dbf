/*
 * Schedules, checks and cancels one exact wake-up alarm per prayer, and each alarm fires this
 * receiver, which then starts PrapareAlathanNotificationService. All three companion methods
 * rebuild the same PendingIntent from a plain receiver Intent with no extras and the request code
 * prayerIndex * 11, so that code alone tells the alarms apart.
 */
package com.ralretia.athan.setAlathan.prapareAppBeforeFireAalathen

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

class PrepareAlathanAlarmsSetterReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val serviceIntent = Intent(context, PrapareAlathanNotificationService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a background start must go through startForegroundService, and the
            // service then calls startForeground itself.
            context?.startForegroundService(serviceIntent)
        } else {
            context?.startService(serviceIntent)
        }
    }

    companion object {
        fun setPrepareAlathanNotification(context: Context, prayerIndex: Int, timeInMilliseconds: Long) {
            val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, PrepareAlathanAlarmsSetterReceiver::class.java)
            // The request code is prayerIndex * 11, so prayer 3 gives 33. FLAG_UPDATE_CURRENT
            // reuses a matching PendingIntent, so setting the same prayer again replaces its
            // earlier alarm time.
            val pendingIntent = PendingIntent.getBroadcast(context.applicationContext, prayerIndex * 11, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            // On M and later, setAlarmClock fires at the exact time even in Doze; the null show
            // intent gives the alarm-clock info no tap action. Older versions fall back to
            // setExact or set with RTC_WAKEUP.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) alarmMgr.setAlarmClock(AlarmManager.AlarmClockInfo(timeInMilliseconds, null), pendingIntent)
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) alarmMgr.setExact(AlarmManager.RTC_WAKEUP, timeInMilliseconds, pendingIntent)
            else alarmMgr.set(AlarmManager.RTC_WAKEUP, timeInMilliseconds, pendingIntent)

            Log.d("PrapareAlathan", "setPrapareAlathanNotification()")
        }

        fun prepareAlathanNotificationIsActive(context: Context, prayerIndex: Int): Boolean {
            val intent = Intent(context, PrepareAlathanAlarmsSetterReceiver::class.java)
            // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so true means one
            // for this prayer still exists.
            return PendingIntent.getBroadcast(context.applicationContext, prayerIndex * 11, intent, PendingIntent.FLAG_NO_CREATE) != null
        }

        fun cancelPrepareAlathanNotification(context: Context, prayerIndex: Int) {
            val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, PrepareAlathanAlarmsSetterReceiver::class.java)
            val pendingIntent = PendingIntent.getBroadcast(context.applicationContext, prayerIndex * 11, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            alarmMgr.cancel(pendingIntent)
            // Cancelling the PendingIntent as well as the alarm makes
            // prepareAlathanNotificationIsActive return false afterwards.
            pendingIntent.cancel()
        }

    }
}
