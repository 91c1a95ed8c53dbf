package com.ralretia.athan.setAlathan

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.ralretia.athan.setAlathan.prapareAppBeforeFireAalathen.PrepareAlathanAlarmsSetterReceiver
import java.util.Calendar

class AlathanAlarmsSetter {

    companion object{
        // sets the athan alarm of one prayer for today.
        fun setPrayerAlarm(
            context: Context,
            prayerTime: String,
            prayerIndex: Int,
            prayerName: String
        ) {
            // get time from user data and split hours and minutes
            val hours = prayerTime.split(":")[0].toInt()
            // prayerTime must be "HH:mm", e.g. "13:05" gives 13 and 5; any other shape throws
            // here.
            val minutes = prayerTime.split(":")[1].toInt()

            // get the current time
            val calendar: Calendar = Calendar.getInstance()
            calendar.timeInMillis = System.currentTimeMillis()

            // set athan time : On user selected time and today's date.
            calendar.set(Calendar.HOUR_OF_DAY, hours)
            calendar.set(Calendar.MINUTE, minutes)
            // Milliseconds stay from the current time, and a time already past today is not moved
            // to tomorrow. The prepare notification goes 960000 ms (16 × 60000) before this
            // moment.
            calendar.set(Calendar.SECOND, 0)

            // get the alarm manager
            val alarmManager: AlarmManager =
                context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            // setting the intent and attach prayer index to differentiate between them
            val intent = Intent(context, AlathanReceiver::class.java)
            // The request code prayerIndex keeps each prayer's alarm separate; extras are ignored
            // when PendingIntents are matched, so a second call for the same index replaces the
            // earlier alarm and its extras.
            intent.putExtra("index", prayerIndex.toString())
            intent.putExtra("prayerName", prayerName)

            // pending intent
            val pi = PendingIntent.getBroadcast(
                context.applicationContext,
                prayerIndex,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )

            // set the prepare notification 16 minutes before the athan
            PrepareAlathanAlarmsSetterReceiver.setPrepareAlathanNotification(context, prayerIndex, calendar.timeInMillis - 60000 * 16)

            // Set alarm with exact time
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // setAlarmClock fires at the exact time from API 23 up; older versions fall back
                // to setExact or plain set.
                alarmManager.setAlarmClock(AlarmManager.AlarmClockInfo(calendar.timeInMillis, null), pi)
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pi)
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pi)
                }
            }

            Log.d("FetchData","$prayerName alarm was set on $prayerTime O'Clock\n index: $prayerIndex")
            Log.d("UpdateDateReceiver","setAlarm()")
        }


        // Check if athan alarm is active
        fun athanAlarmIsActive(context: Context, prayerIndex: Int?):Boolean{

            // Create an intent to match the alarm to be checked
            val intent = Intent(context, AlathanReceiver::class.java)

            // Check for alarm
            if(
                prayerIndex != null && PendingIntent.getBroadcast(
                    context.applicationContext,
                    prayerIndex,
                    intent,
                    PendingIntent.FLAG_NO_CREATE,
                ) != null){
                    // FLAG_NO_CREATE returns null when no PendingIntent with this request code
                    // exists; a null index counts as inactive.
                    return true
                }
            else {
                return false
            }
        }

        // cancel athan alarm
        fun cancelAthanAlarm(context: Context, prayerIndex: Int?, prayerName: String?){

            // Cancel alarms
            if(prayerIndex != null) {
                // Get an instance of the AlarmManager
                val alarmManager: AlarmManager =
                    context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

                // Must match setPrayerAlarm by component and request code so cancel reaches that
                // alarm; pi.cancel() then removes the PendingIntent so athanAlarmIsActive returns
                // false afterwards.
                val intent = Intent(context, AlathanReceiver::class.java)
                intent.putExtra("index", prayerIndex.toString())
                intent.putExtra("prayerName", prayerName)

                // pending intent
                val pi = PendingIntent.getBroadcast(
                    context.applicationContext,
                    prayerIndex,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )

                // Cancel the alarm
                alarmManager.cancel(pi)

                // delete Pending intent
                pi.cancel()

            }
        }
    }

}
