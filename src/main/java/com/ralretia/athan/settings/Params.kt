package com.ralretia.athan.settings

/**
 * Both fields are nullable, and Isha is typed Any, so readers must check its runtime type.
 */
class Params {
    var fajr:Int? = null
    // capitalised to match the "Isha" key in the saved JSON
    var Isha:Any? = null
}
