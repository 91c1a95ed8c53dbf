package com.ralretia.athan.prayerTimesData

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder

/**
 * Keeps the athan going: saves this month's prayer times, sets today's athan alarms and, on each
 * new day, that day's alarms.
 */
class AthanService : Service() {
    private val dateChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            PrayerTimesUpdater.setPrayerAlarmsForToday(context)
        }
    }

    override fun onCreate() {
        super.onCreate()
        registerReceiver(dateChangedReceiver, IntentFilter(Intent.ACTION_DATE_CHANGED))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The writer sets alarms only when it writes the file, so they are set here too.
        PrayerTimesUpdater.saveDataIntoAFileIfNotExistOrItIsOld(this) {
            PrayerTimesUpdater.setPrayerAlarmsForToday(this)
        }
        return START_STICKY
    }

    override fun onDestroy() {
        unregisterReceiver(dateChangedReceiver)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
