package com.ralretia.athan.settings

class MyPlace {
    var coordinates: Coordinates? = null
}
