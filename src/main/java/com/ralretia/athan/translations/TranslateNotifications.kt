/*
 * Keys for each piece of translatable notification text, including the text direction.
 */
package com.ralretia.athan.translations

enum class TranslateNotifications {
    textDirection, fajr, sunrise, dhuhr, asr, maghrib, isha, appName, muteAthan, openTheApp
}
