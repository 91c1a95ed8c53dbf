/*
 * Mutable settings model that Gson fills from the saved JSON; any key missing from the JSON leaves
 * its field at the initial value shown here, which is null everywhere except the volume of 1f.
 */
package com.ralretia.athan.settings

class SettingsData {
    var myPlace: MyPlace? = null
    var prayerTimesMethod: PrayerTimesMethod? = null
    var athanSound: MutableMap<String, Boolean>? = null
    var moathenSound: MutableMap<String, Boolean>? = null
    var athanVibration: MutableMap<String, Boolean>? = null
    var appVibrations: Boolean? = null
    var translationLanguage: String? = null
    var athanSoundNotificationVolume: Float = 1f
}
