package com.ralretia.athan.setAlathan.utils

import android.content.Context
import android.os.Vibrator

/**
 * Vibrates the device below Android O, where the notification channel cannot do it.
 */
@Suppress("DEPRECATION")
class Vibration(context: Context) {
    private val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

    fun runVibration() {
        vibrator.vibrate(longArrayOf(0, 500, 300, 500, 700, 500, 600, 800), -1)
    }

    fun cancelVibration() {
        vibrator.cancel()
    }
}
