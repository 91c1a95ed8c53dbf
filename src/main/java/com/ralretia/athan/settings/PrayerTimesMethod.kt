package com.ralretia.athan.settings

class PrayerTimesMethod {
    var id: Int? = null
    var params: Params? = null
}
